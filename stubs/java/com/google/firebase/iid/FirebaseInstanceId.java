// Stand-in for Firebase's push service (not served here): one push token made for each run of the
// app.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public String getToken() {
        // This is never null here. Firebase gives null until a token has been made.
        return token;
    }
}
