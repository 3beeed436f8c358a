// Stand-in for Firebase Installations (not served here): only the members that the launcher calls.
// No Firebase project can be reached from this machine, so no installation token is ever issued:
// every request completes unsuccessfully.
package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.IOException;

public final class FirebaseInstallations {
    private static final FirebaseInstallations INSTANCE = new FirebaseInstallations();

    private FirebaseInstallations() {
    }

    public static FirebaseInstallations getInstance() {
        return INSTANCE;
    }

    public Task<InstallationTokenResult> getToken(boolean forceRefresh) {
        return Tasks.forException(new IOException("Firebase Installations Service is unavailable"));
    }
}
