/*
 * Passes the testimonials page address to the browser, then finishes in the same onCreate, so no
 * layout is ever set.
 */
package id.pritevio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import id.pritevio.util.AppHelper;

/**
 * Opens the site's testimonials page in the browser.
 */
public class TestimonialActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppHelper.openUrl(this, AppHelper.buildUrl("testimoni"));
        finish();
    }
}
