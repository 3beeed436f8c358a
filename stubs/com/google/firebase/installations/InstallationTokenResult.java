// Stand-in for Firebase Installations' token result (not served here): the token that a request
// would carry. No request succeeds here, so none is ever made.
package com.google.firebase.installations;

/**
 * Only the token; the Firebase class also gives the token's creation and expiry times.
 */
public abstract class InstallationTokenResult {
    public abstract String getToken();
}
