package id.pritevio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import id.pritevio.util.AppHelper;

/**
 * Opens the transaction's site page, for the trxID extra, in the browser.
 */
public class DetailTransaksiActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing trxID is concatenated as "null"; finish() keeps this screen off the back
        // stack.
        AppHelper.openUrl(this, AppHelper.buildUrl("akun/riwayat-transaksi/view/" + getIntent().getStringExtra("trxID")));
        finish();
    }
}
