package dralalio.launcher.shortcut

import android.content.Intent
import dralalio.launcher.util.EntityException

internal object IntentUriSeparatorCheck : (Intent) -> CharSequence {
    // Newline serves as the field separator, so it must not appear in the intent URI.
    override fun invoke(intent: Intent): CharSequence {
        // The check runs on the URI string because that string, not the intent, is returned.
        val intentUri = intent.toUri(0)
        if (intentUri.contains("\n")) {
            throw EntityException("intent contains separator")
        }
        return intentUri
    }
}
