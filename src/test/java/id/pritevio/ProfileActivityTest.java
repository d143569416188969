/*
 * Robolectric tests of ProfileActivity while signed in. The screen must show the account that
 * ApiServer returns, and its floating button must show a toast. Its options-menu items must open
 * their activity, site page or deposit form, and logout must empty the stored user and profile
 * files. A second test checks the gender background and name for the account sari.
 */
package id.pritevio;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dapay.app.R;

import id.pritevio.util.AppHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ProfileActivityTest extends AppTestBase {
    /**
     * Clicks the menu item and returns the next opened target, which the test compares with
     * activity class names and with URLs from AppHelper.buildUrl.
     */
    private String menu(ProfileActivity activity, int item) {
        shadowOf(activity).clickMenuItem(item);
        return nextOpened();
    }

    @Test
    public void showsTheAccountAndItsMenuOpensEachScreen() throws Exception {
        signIn();
        ProfileActivity activity = start(ProfileActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profileLayout).getVisibility());
        assertEquals("Budi Santoso", activity.getActionBar().getTitle());
        assertEquals("budi@contoh.id", ((TextView) activity.findViewById(R.id.email)).getText().toString());
        // ApiServer tops budi's seeded balance up to exactly 250000 with a Bonus credit. Its
        // amount() puts dots between thousands, giving Rp 250.000.
        assertEquals("Rp 250.000", ((TextView) activity.findViewById(R.id.balance)).getText().toString());
        assertEquals("Jl. Melati 7, Jakarta", ((TextView) activity.findViewById(R.id.location)).getText().toString());
        // The stored profile must carry the account's data object, where ApiServer seeds otp as
        // none for every account.
        assertTrue(AppHelper.readFile(app, "profile").contains("\"otp\":\"none\""));
        activity.findViewById(R.id.fab).performClick();
        assertEquals("Akun sudah terverifikasi", ShadowToast.getTextOfLatestToast());

        assertEquals(RiwayatTransaksiActivity.class.getName(), menu(activity, R.id.action_riwayat));
        // Deposit is not checked through menu(). Instead it must start an intent whose depositForm
        // extra is true.
        shadowOf(activity).clickMenuItem(R.id.action_deposit);
        assertTrue(nextStarted().getBooleanExtra("depositForm", false));
        assertEquals(MutasiSaldoActivity.class.getName(), menu(activity, R.id.action_mutasi));
        assertEquals(NotificationActivity.class.getName(), menu(activity, R.id.action_notifikasi));
        assertEquals(AppHelper.buildUrl("akun/telegramtrx"), menu(activity, R.id.action_telegramtrx));
        assertEquals(AppHelper.buildUrl("akun/smstrx"), menu(activity, R.id.action_smstrx));
        assertEquals(AppHelper.buildUrl("akun/verifikasi"), menu(activity, R.id.action_verifikasi));
        assertEquals(PengaturanProfileActivity.class.getName(), menu(activity, R.id.action_pengaturan));
        assertEquals(LoginActivity.class.getName(), menu(activity, R.id.action_logout));
        // After logout both files read as empty strings, so neither the session nor the profile is
        // kept.
        assertEquals("", AppHelper.readFile(app, "user"));
        assertEquals("", AppHelper.readFile(app, "profile"));
    }

    @Test
    public void aWomansProfileShowsTheFemaleToggle() throws Exception {
        signIn("sari", "rahasia456");
        ProfileActivity activity = start(ProfileActivity.class);
        // ApiServer seeds sari's gender as Perempuan, so the gender view's background must be
        // created from R.drawable.female.
        assertEquals(R.drawable.female,
                shadowOf(activity.findViewById(R.id.gender).getBackground()).getCreatedFromResId());
        assertEquals("Sari Dewi", ((TextView) activity.findViewById(R.id.name)).getText().toString());
    }
}
