package dralalio.launcher.ui

import android.content.ComponentName
import android.content.Intent
import android.graphics.Rect

/** An app closed as the launcher came back (Android 11+): where its window stood on the screen. */
class AppCloseRequest(val bounds: Rect, val component: ComponentName?) {
    companion object {
        fun fromIntent(intent: Intent): AppCloseRequest? =
            intent.sourceBounds?.let { AppCloseRequest(Rect(it), intent.component) }
    }
}
