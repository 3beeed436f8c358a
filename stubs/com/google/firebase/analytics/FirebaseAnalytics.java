// Stand-in for Firebase Analytics (not served here): only the members that the launcher calls.
// Events are written to the device log while collection is enabled; nothing leaves this machine.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import java.util.UUID;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final String instanceId = UUID.randomUUID().toString();
    private boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public String getFirebaseInstanceId() {
        return instanceId;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (collectionEnabled) {
            Log.d("Analytics", name + " " + params);
        }
    }
}
