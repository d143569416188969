/*
 * Exercises the home screen's drawer, options menu and deposit button the way a person would, and
 * checks which activity or web page each one opens. The drawer has two groups of rows. The main
 * items are shown at first; tapping the header's user area swaps them for a user group holding
 * Profil and Keluar. row finds a row by its visible title, so a test can tell which group is
 * showing. Back closes an open drawer before it finishes the screen, and signing out clears the
 * stored user, product and banner files.
 */
package id.pritevio;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dapay.app.R;

import id.pritevio.util.AppHelper;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NavigationTest extends AppTestBase {
    /**
     * Each test starts from a signed-in home screen.
     */
    private MainActivity home() throws Exception {
        signIn();
        return start(MainActivity.class);
    }

    private static DrawerLayout drawer(MainActivity activity) {
        return activity.findViewById(R.id.drawer_layout);
    }

    /** Opens the drawer with the toolbar button, as a person does. */
    private static void openDrawer(MainActivity activity) {
        // Clicking the toggle while the drawer is open would close it, so an open drawer is left
        // as it is.
        if (drawer(activity).isDrawerOpen(Gravity.START)) {
            return;
        }
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The navigation toggle is found by type rather than by id, so every ImageButton child of
        // the toolbar is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
    }

    /** The drawer row with the title, or null when it is not shown. */
    private static View row(MainActivity activity, String title) {
        ViewGroup navigation = activity.findViewById(R.id.nav_view);
        for (int i = 0; i < navigation.getChildCount(); i++) {
            View row = navigation.getChildAt(i);
            // Rows of the hidden group may still be children of the view, so only rows that are
            // shown count.
            if (row instanceof TextView && ((TextView) row).getText().toString().equals(title) && row.isShown()) {
                return row;
            }
        }
        return null;
    }

    private String tap(MainActivity activity, String title) {
        openDrawer(activity);
        // If the title is not shown, row returns null and this call throws, which fails the test
        // at that tap.
        row(activity, title).performClick();
        // nextOpened gives either an activity class name or a page URL, so callers compare it with
        // either.
        return nextOpened();
    }

    @Test
    public void theDrawerItemsOpenTheirScreensAndPages() throws Exception {
        MainActivity activity = home();
        assertFalse(drawer(activity).isDrawerOpen(Gravity.START));
        assertEquals(RiwayatTransaksiActivity.class.getName(), tap(activity, "Riwayat Transaksi"));
        // Tapping an item closes the drawer, so the next tap reopens it through openDrawer.
        assertFalse(drawer(activity).isDrawerOpen(Gravity.START));
        assertEquals(MutasiSaldoActivity.class.getName(), tap(activity, "Mutasi Saldo"));
        assertEquals(NotificationActivity.class.getName(), tap(activity, "Notifikasi"));
        assertEquals(DepositActivity.class.getName(), tap(activity, "Deposit"));
        assertEquals(FaqActivity.class.getName(), tap(activity, "FAQ"));
        assertEquals(TosActivity.class.getName(), tap(activity, "Syarat & Ketentuan"));
        assertEquals(AppHelper.buildUrl("blog"), tap(activity, "Blog"));
        assertEquals(AppHelper.buildUrl("harga"), tap(activity, "Daftar Harga"));
        assertEquals(TestimonialActivity.class.getName(), tap(activity, "Testimoni"));
        assertEquals(ContactUsActivity.class.getName(), tap(activity, "Hubungi Kami"));
    }

    @Test
    public void theHeaderNameFlipsToTheUserGroupAndBack() throws Exception {
        MainActivity activity = home();
        openDrawer(activity);
        assertTrue(row(activity, "Profil") == null && row(activity, "FAQ") != null);

        // Tapping the header's user area replaces the main items with the user group and turns the
        // arrow to point up.
        activity.findViewById(R.id.navUserAction).performClick();
        idle();
        assertTrue(row(activity, "Profil") != null && row(activity, "Keluar") != null);
        assertTrue(row(activity, "FAQ") == null && row(activity, "Deposit") == null);
        assertEquals(R.drawable.ic_arrow_drop_up_white_24dp,
                shadowOf(((android.widget.ImageView) activity.findViewById(R.id.navHeaderArrow)).getDrawable()).getCreatedFromResId());
        row(activity, "Profil").performClick();
        assertEquals(ProfileActivity.class.getName(), nextOpened());

        // openDrawer does nothing if the drawer is still open; tapping the header again brings
        // back the main items.
        openDrawer(activity);
        activity.findViewById(R.id.navUserAction).performClick();
        idle();
        assertTrue(row(activity, "Profil") == null && row(activity, "FAQ") != null);
    }

    @Test
    public void theOptionsMenuAndTheDepositButtonOpenTheirScreens() throws Exception {
        MainActivity activity = home();
        shadowOf(activity).clickMenuItem(R.id.action_faq);
        assertEquals(FaqActivity.class.getName(), nextOpened());
        shadowOf(activity).clickMenuItem(R.id.action_tos);
        assertEquals(TosActivity.class.getName(), nextOpened());
        shadowOf(activity).clickMenuItem(R.id.action_contact_us);
        assertEquals(ContactUsActivity.class.getName(), nextOpened());

        activity.findViewById(R.id.btnDeposit).performClick();
        Intent deposit = nextStarted();
        assertEquals(DepositActivity.class.getName(), deposit.getComponent().getClassName());
        // The deposit button asks the deposit screen to show its form through the depositForm
        // flag.
        assertTrue(deposit.getBooleanExtra("depositForm", false));
    }

    @Test
    public void backClosesAnOpenDrawerFirst() throws Exception {
        MainActivity activity = home();
        openDrawer(activity);
        assertTrue(drawer(activity).isDrawerOpen(Gravity.START));

        // The first back press only closes the drawer; the second finishes home.
        activity.onBackPressed();
        assertFalse(drawer(activity).isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void logoutClearsTheSessionAndShowsSignIn() throws Exception {
        MainActivity activity = home();
        // Home has cached its products by now, so the empty read after sign-out proves the file
        // was cleared.
        assertFalse(AppHelper.readFile(app, "produk").isEmpty());
        openDrawer(activity);
        activity.findViewById(R.id.navUserAction).performClick();
        idle();

        assertEquals(LoginActivity.class.getName(), tap(activity, "Keluar"));
        assertEquals("", AppHelper.readFile(app, "user"));
        assertEquals("", AppHelper.readFile(app, "produk"));
        assertEquals("", AppHelper.readFile(app, "banners"));
        assertTrue(activity.isFinishing());
    }
}
