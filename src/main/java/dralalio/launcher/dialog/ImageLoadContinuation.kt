package dralalio.launcher.dialog

import android.widget.ImageView
import dralalio.launcher.util.ViewAnimations
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Loads the drawable of a selection item and shows it in the given image view.
 */
internal class ImageLoadContinuation(
    private val it: ItemListAdapter.CheckableItem<*>,
    private val listImage: ImageView
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Load drawable
        it.drawable = it.icon?.invoke()

        // Only apply the drawable while the scope is still active
        if (scope.isActive) {
            listImage.setImageDrawable(it.drawable)
        }
        ViewAnimations.fadeIn(listImage, 200)
    }
}
