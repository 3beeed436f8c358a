/*
 * Wraps a shared item reference as a suspend block that loads the held item's icon when run.
 */
package dralalio.launcher.notification

import app.launcher.ItemInfo
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope

internal class AccessDialogCoroutine(private val entry: AtomicReference<ItemInfo?>)
    : suspend CoroutineScope.() -> Icon? {

    /**
     * Reads the reference at call time rather than at construction; a null reference throws here.
     */
    override suspend fun invoke(scope: CoroutineScope): Icon? = entry.get()!!.loadIconAsync()

}

typealias Icon = android.graphics.drawable.Drawable
