/*
 * Checks that each of these activities opens its page on the site, built with AppHelper.buildUrl,
 * and then finishes. DetailTransaksiActivity adds its trxID extra to the path.
 */
package id.pritevio;

import android.app.Activity;
import android.content.Intent;

import id.pritevio.util.AppHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SitePageTest extends AppTestBase {
    /**
     * Starts the activity with the given intent, then requires that the next opened target is that
     * URL and that the activity is finishing.
     */
    private void opens(Class<? extends Activity> activityClass, Intent intent, String path) {
        Activity activity = start(activityClass, intent);
        assertEquals(AppHelper.buildUrl(path), nextOpened());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachScreenOpensItsSitePage() {
        opens(DetailTransaksiActivity.class, new Intent(app, DetailTransaksiActivity.class).putExtra("trxID", "158"),
                "akun/riwayat-transaksi/view/158");
        opens(FaqActivity.class, new Intent(app, FaqActivity.class), "faq");
        opens(TosActivity.class, new Intent(app, TosActivity.class), "syarat-ketentuan");
        opens(TestimonialActivity.class, new Intent(app, TestimonialActivity.class), "testimoni");
        opens(ContactUsActivity.class, new Intent(app, ContactUsActivity.class), "kontak");
    }
}
