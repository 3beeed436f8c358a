// Stand-in for Firebase Remote Config (not served here). There is no console to publish values:
// nothing is published unless a test publishes it, so every key answers from the static source
// and the app keeps its own defaults. A fetch activates what was published.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseRemoteConfig {
    public static final int VALUE_SOURCE_STATIC = 0;
    public static final int VALUE_SOURCE_DEFAULT = 1;
    public static final int VALUE_SOURCE_REMOTE = 2;

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    private final Map<String, String> published = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /** The values that the console holds for the next fetch (only a test publishes). */
    public void publish(Map<String, String> values) {
        published.clear();
        published.putAll(values);
    }

    /** Activates the published values; the task's result says whether they changed. */
    public Task<Boolean> fetchAndActivate() {
        boolean changed = !active.equals(published);
        active.clear();
        active.putAll(published);
        return Tasks.forResult(changed);
    }

    public FirebaseRemoteConfigValue getValue(String key) {
        String value = active.get(key);
        return value == null
                ? new FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
                : new FirebaseRemoteConfigValue(value, VALUE_SOURCE_REMOTE);
    }
}
