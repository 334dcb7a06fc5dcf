// Stand-in for Firebase's FirebaseMessaging on a device without Play services: getToken fails unless a test gives a token.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private static String token;

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    /** The token the push service answers with (a test's own call). */
    public static synchronized void setToken(String value) {
        token = value;
    }

    public Task<String> getToken() {
        synchronized (FirebaseMessaging.class) {
            if (token == null) {
                return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE"));
            }
            return Tasks.forResult(token);
        }
    }
}
