/*
 * Checks that a refreshed messaging token is written to the "reg_id" file and reaches the server
 * only with a later signed-in call, here the one made when the profile screen opens.
 */
package id.pritevio;

import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;

import id.pritevio.util.AppHelper;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

public class MyFirebaseInstanceIDServiceTest extends AppTestBase {
    @Test
    public void aRefreshedTokenIsStoredAndSentWithLaterCalls() throws Exception {
        // Starting the service with the instance-ID event intent runs its token-refresh handling.
        Robolectric.buildService(MyFirebaseInstanceIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
        String token = FirebaseInstanceId.getInstance().getToken();
        assertEquals(token, AppHelper.readFile(app, "reg_id"));

        signIn();
        // Signing in alone has not sent it yet.
        assertEquals("", server.regId("budi"));
        start(ProfileActivity.class);
        assertEquals(token, server.regId("budi"));
    }
}
