/*
 * Saves each refreshed Firebase registration token to the "reg_id" file through AppHelper, where
 * history requests read it; a null token is never written.
 */
package id.pritevio;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import id.pritevio.util.AppHelper;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        if(refreshedToken!=null) {
            AppHelper.writeFile(getApplicationContext(), "reg_id", refreshedToken);
        }
    }
}
