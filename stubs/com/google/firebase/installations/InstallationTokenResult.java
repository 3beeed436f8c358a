// Stand-in for Firebase Installations' token result (not served here): the token that a request
// would carry.
package com.google.firebase.installations;

public final class InstallationTokenResult {
    private final String token;

    InstallationTokenResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
