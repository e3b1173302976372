// Stand-in for Firebase's instance id (the FCM server is not rebuilt): one token per app, made on
// this device.
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {
    private static FirebaseInstanceId instance;
    private final String token = UUID.randomUUID().toString();

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    /**
     * Never null here, unlike Firebase, whose token can be null until ready.
     */
    public String getToken() {
        return token;
    }
}
