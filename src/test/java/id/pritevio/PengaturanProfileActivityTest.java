/*
 * Checks the profile settings screen, whose tab host holds four forms, each with its own button:
 * profile, password, transaction PIN and security options. send switches to a tab, clicks that
 * tab's button and returns the latest toast, so a test can read the server's reply; the account
 * endpoint then confirms what was stored. Each form checks its fields on the screen first and
 * sends nothing when one fails.
 */
package id.pritevio;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TabHost;

import com.dapay.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PengaturanProfileActivityTest extends AppTestBase {
    /**
     * Starts the profile screen, then the settings screen on top of it.
     */
    private PengaturanProfileActivity open() throws Exception {
        signIn();
        start(ProfileActivity.class);
        return start(PengaturanProfileActivity.class);
    }

    private static EditText field(PengaturanProfileActivity activity, int id, String text) {
        EditText field = activity.findViewById(id);
        field.setText(text);
        return field;
    }

    /**
     * Returns the latest toast, or null when no click produced one, which is how the validation
     * test shows nothing was sent.
     */
    private static String send(PengaturanProfileActivity activity, int tab, int button) {
        ((TabHost) activity.findViewById(R.id.tabHost)).setCurrentTab(tab);
        activity.findViewById(button).performClick();
        idle();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void eachTabSendsItsUpdateAndShowsTheServersMessage() throws Exception {
        PengaturanProfileActivity activity = open();
        assertEquals("Budi Santoso", ((EditText) activity.findViewById(R.id.nama)).getText().toString());
        // The security tab starts with the no-OTP option checked.
        assertTrue(((RadioButton) activity.findViewById(R.id.otpNone)).isChecked());

        field(activity, R.id.nama, "Budi S.");
        ((RadioButton) activity.findViewById(R.id.gender_female)).setChecked(true);
        assertEquals("Profil berhasil diperbarui", send(activity, 0, R.id.buttonProfile));
        JSONObject account = call("/api/main/account").getJSONObject("results");
        assertEquals("Budi S.", account.getString("name"));
        assertEquals("Perempuan", account.getString("gender"));

        field(activity, R.id.currentPassword, "salah123");
        field(activity, R.id.newPassword, "barubaru");
        field(activity, R.id.confirmNewPassword, "barubaru");
        // A wrong current password passes the form's checks but is refused by the server, so its
        // message arrives as a toast.
        assertEquals("Kata sandi sekarang salah", send(activity, 1, R.id.buttonPassword));
        field(activity, R.id.currentPassword, "rahasia123");
        assertEquals("Kata sandi berhasil diubah", send(activity, 1, R.id.buttonPassword));

        field(activity, R.id.pinSMS, "4321");
        assertEquals("PIN berhasil diubah", send(activity, 2, R.id.buttonPinTransaksi));

        ((RadioButton) activity.findViewById(R.id.otpSMS)).setChecked(true);
        ((RadioButton) activity.findViewById(R.id.loginNotifyYes)).setChecked(true);
        // Only OTP by SMS and the login notice were changed, so order_verify_password stays false.
        assertEquals("Pengaturan keamanan berhasil disimpan", send(activity, 3, R.id.buttonKeamanan));
        JSONObject data = call("/api/main/account").getJSONObject("results").getJSONObject("data");
        assertEquals("sms", data.getString("otp"));
        assertTrue(data.getBoolean("login_notify"));
        assertFalse(data.getBoolean("order_verify_password"));
    }

    @Test
    public void theFormsCheckTheirFieldsBeforeSending() throws Exception {
        PengaturanProfileActivity activity = open();
        String required = activity.getString(R.string.error_field_required);

        EditText name = field(activity, R.id.nama, "");
        EditText phone = field(activity, R.id.nomorHP, "");
        // Both empty fields get the required error, and focus goes to the first one, the name.
        send(activity, 0, R.id.buttonProfile);
        assertEquals(required, name.getError().toString());
        assertEquals(required, phone.getError().toString());
        assertTrue(name.hasFocus());

        EditText current = field(activity, R.id.currentPassword, "");
        // With the current password empty and the new one too short, both errors show after one
        // click.
        EditText newPassword = field(activity, R.id.newPassword, "abc");
        EditText confirm = field(activity, R.id.confirmNewPassword, "abcdefg");
        send(activity, 1, R.id.buttonPassword);
        assertEquals(required, current.getError().toString());
        assertEquals(activity.getString(R.string.error_password_length), newPassword.getError().toString());
        // "abcdef" passes the length check, so the mismatch with the confirmation is reported
        // next.
        field(activity, R.id.newPassword, "abcdef");
        send(activity, 1, R.id.buttonPassword);
        assertEquals(activity.getString(R.string.error_repassword), confirm.getError().toString());

        // "12a4" has four characters but contains a letter, and "123" is all digits but only three
        // long, so each rule is hit on its own.
        EditText pin = field(activity, R.id.pinSMS, "12a4");
        send(activity, 2, R.id.buttonPinTransaksi);
        assertEquals("Hanya digit yang diperbolehkan", pin.getError().toString());
        field(activity, R.id.pinSMS, "123");
        send(activity, 2, R.id.buttonPinTransaksi);
        assertEquals("Panjang PIN harus 4 digit", pin.getError().toString());

        // No form was sent, so there is no toast and the stored name is unchanged.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Budi Santoso", call("/api/main/account").getJSONObject("results").getString("name"));
    }
}
