// Stand-in for Firebase Remote Config (not served here): a config value and its source.
package com.google.firebase.remoteconfig;

public final class FirebaseRemoteConfigValue {
    private final String value;
    private final int source;

    FirebaseRemoteConfigValue(String value, int source) {
        this.value = value;
        this.source = source;
    }

    public String asString() {
        return value;
    }

    public long asLong() {
        return value.isEmpty() ? 0L : Long.parseLong(value);
    }

    public boolean asBoolean() {
        return Boolean.parseBoolean(value);
    }

    public int getSource() {
        return source;
    }
}
