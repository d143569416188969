/*
 * Checks the two ways ApiServer refuses a session. A token it no longer accepts signs the user out
 * with a toast and sends them to LoginActivity. An account that is not verified is sent to the
 * verification page and stays signed in.
 */
package id.pritevio;

import id.pritevio.util.AppHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SessionRefusalTest extends AppTestBase {
    @Test
    public void aRefusedSessionDropsTheUserAndShowsSignIn() throws Exception {
        JSONObject user = signIn();
        // Overwrites the stored token, so ApiServer's token check fails with its session-ended
        // message.
        AppHelper.writeFile(app, "user", user.put("token", "berakhir").toString());
        MainActivity activity = start(MainActivity.class);

        assertEquals(activity.getString(com.dapay.app.R.string.please_login), ShadowToast.getTextOfLatestToast());
        assertEquals("", AppHelper.readFile(app, "user"));
        assertEquals(LoginActivity.class.getName(), nextOpened());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aVerificationRefusalOpensTheVerificationPageAndKeepsTheUser() throws Exception {
        signIn("sari", "rahasia456");
        MutasiSaldoActivity activity = start(MutasiSaldoActivity.class);

        assertEquals(AppHelper.buildUrl("akun/verifikasi"), nextOpened());
        assertFalse(AppHelper.readFile(app, "user").isEmpty());
        assertFalse(activity.isFinishing());
    }
}
