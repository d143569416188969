package id.pritevio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import id.pritevio.util.AppHelper;

/**
 * Opens the site's FAQ page in the browser.
 */
public class FaqActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the browser page shows; finish() keeps this blank screen off the back stack.
        AppHelper.openUrl(this, AppHelper.buildUrl("faq"));
        finish();
    }
}
