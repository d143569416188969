/*
 * Drives the sign-in screen through its two fields and its button, then checks the result in three
 * places: the stored "user" file, the latest toast and the next activity the application records.
 * Each test starts a fresh LoginActivity. The last test shows that a user who is already stored
 * skips the form.
 */
package id.pritevio;

import android.widget.EditText;

import com.dapay.app.R;

import id.pritevio.util.AppHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class LoginActivityTest extends AppTestBase {
    /**
     * Fills both fields and clicks the button, then idles the main looper so the response callback
     * has run before the caller asserts.
     */
    private void submit(LoginActivity activity, String username, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(username);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
        idle();
    }

    @Test
    public void rightPasswordStoresTheUserAndOpensHome() throws Exception {
        LoginActivity activity = start(LoginActivity.class);
        submit(activity, "budi", "rahasia123");

        // A successful sign-in writes the server's user as JSON to the "user" file, so the full
        // name and the non-empty token come from the response, not from the typed input.
        JSONObject user = new JSONObject(AppHelper.readFile(app, "user"));
        assertEquals("budi", user.getString("username"));
        assertEquals("Budi Santoso", user.getString("name"));
        assertFalse(user.getString("token").isEmpty());
        assertEquals(MainActivity.class.getName(), nextOpened());
        // The sign-in screen finishes itself after it opens home, so back from home does not
        // return here.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        LoginActivity activity = start(LoginActivity.class);
        submit(activity, "budi", "salah");

        assertEquals("Username atau password salah", ShadowToast.getTextOfLatestToast());
        // On refusal nothing is written, so the file still reads as an empty string.
        assertEquals("", AppHelper.readFile(app, "user"));
        assertNull(nextStarted());
    }

    @Test
    public void anEmptyFieldShowsItsErrorAndSendsNothing() {
        LoginActivity activity = start(LoginActivity.class);
        // Only the password is empty, so the required error and the focus land on that field, and
        // no request is sent, hence no toast.
        submit(activity, "budi", "");

        EditText password = activity.findViewById(R.id.password);
        assertEquals(activity.getString(R.string.error_field_required), password.getError().toString());
        assertTrue(password.hasFocus());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertNull(nextStarted());
    }

    @Test
    public void aStoredUserGoesStraightToHome() throws Exception {
        signIn();
        LoginActivity activity = start(LoginActivity.class);

        assertEquals(MainActivity.class.getName(), nextOpened());
        assertTrue(activity.isFinishing());
    }
}
