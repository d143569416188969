package id.pritevio;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import id.pritevio.data.AppHelper;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        // Stores a new registration token under "reg_id" when it is not null. History requests
        // send this token.
        String refreshedToken = FirebaseInstanceId.getInstance().d();
        if(refreshedToken!=null) {
            AppHelper.writeData(getApplicationContext(), "reg_id", refreshedToken);
        }
    }
}
