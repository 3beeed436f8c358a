package dralalio.launcher.ui

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/** Base of the launcher's activities: its coroutines run on the main thread while it lives. */
abstract class AppActivity : AppCompatActivity(), CoroutineScope {
    override val coroutineContext: CoroutineContext
        get() = lifecycleScope.coroutineContext
}
