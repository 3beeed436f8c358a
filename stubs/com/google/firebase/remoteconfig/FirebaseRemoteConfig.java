// Stand-in for Firebase Remote Config (not served here): no remote values are ever fetched,
// so every key answers from the static source and the app keeps its own defaults.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** Nothing is fetched: the task completes at once with "no new values activated". */
    public Task<Boolean> fetchAndActivate() {
        return Tasks.forResult(false);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        return new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC);
    }
}
