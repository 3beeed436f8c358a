/*
 * Turns the current launcher item into a floating action button state and drives a bound button
 * through it. applyState stores the item's flags in settings and builds a FabState when the item
 * has settings. notifyShortcut publishes that state to the private shortcuts LiveData, but
 * publishes null while visible is true. bindLifecycle attaches an IconObserver, which swaps the
 * drawable while the button is hidden and then reapplies colours from the host's current theme
 * value.
 */
package app.launcher

import android.app.Activity
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import dralalio.launcher.util.ViewUtil
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabController(private val host: ThemingManager) {

    val settings = MutableLiveData<ItemFlags?>()

    /** The launcher's theme, for the activities that show over the home page. */
    val themeResId get() = host.themeTextRes
    private val shortcuts = MutableLiveData<FabState?>()
    private var shortcut: FabState? = null
    /**
     * The setter gets its own JVM name so it does not clash with the public setVisible method.
     */
    @set:JvmName("assignVisible")
    private var visible = false
        set(value) {
            field = value
            // Every assignment republishes, so setting the flag to true withdraws the button state
            // and setting it back restores it.
            notifyShortcut()
        }
    private var tintColor = 0

    private class IconObserver(
        private val fabController: FabController,
        private val button: FloatingActionButton,
        private val owner: AppCompatActivity
    ) : Observer<FabState?> {
        override fun onChanged(state: FabState?) {
            val image = state?.image

            fabController.updateButton(
                button,
                owner
            ) {
                button.setImageDrawable(image?.drawable)

                fabController.host.themeLiveDataValue.value?.also {
                    fabController.applyConfig(button, it)
                }
            }
        }
    }

    // A visible button is hidden first; the icon is swapped once it is gone and the button shown again.
    private fun updateButton(
        button: FloatingActionButton,
        activity: Activity,
        onUpdate: () -> Unit
    ) {
        val shown = button.isOrWillBeShown
        val showShortcut = hasShortcut

        if (shown) {
            if (showShortcut)
                button.hide(object : FloatingActionButton.OnVisibilityChangedListener() {
                    override fun onHidden(button: FloatingActionButton) {
                        // The hide animation ends later, so this rechecks that the activity still
                        // exists and a shortcut is still published before setting the icon and
                        // showing the button.
                        if (!activity.isDestroyed && hasShortcut) {
                            onUpdate()
                            button.show()
                        }
                    }
                })
            else
                button.hide()
        } else {
            // A hidden button has nothing to animate out, so the icon is updated at once.
            onUpdate()
            if (showShortcut)
                button.show()
            else
                button.hide()
        }
    }

    fun bindLifecycle(
        owner: AppCompatActivity,
        button: FloatingActionButton
    ) {
        this.shortcuts.observe(owner, IconObserver(this, button, owner))
    }

    fun applyState(item: AbstractLauncherItem) {
        val flags = item.flags

        // Assigning only on change keeps settings observers from firing for identical flags.
        if (settings.value != flags)
            settings.value = flags

        val image = item.settings
        // Without item settings there is no shortcut, so the button ends up hidden.
        shortcut = image?.let { FabState(it, item.isAllowed) }

        notifyShortcut()
    }

    fun applyConfig(button: FloatingActionButton, colors: ArtworkListener) {
        shortcuts.value?.also { state ->
            val blend = state.blendInWithBackground

            // With blending, the image gets lightColor and the button darkColor; without it, the
            // image gets darkColor and the button gets tint.
            val imgTint = if (blend) colors.lightColor else colors.darkColor
            val buttonTint = if (blend) colors.darkColor else colors.tint

            state.image?.alpha = imgTint

            if (buttonTint != tintColor)
                ViewUtil.setBackgroundTint(buttonTint, button)
        }
    }

    fun setVisible(value: Boolean) {
        visible = value
    }

    // Publishes the current shortcut, or none while the flag is set.
    private fun notifyShortcut() {
        // With a shortcut present and visible false, the shortcut is published; if visible is
        // true, null is published.
        val state = shortcut.takeIf { it != null && !visible }

        if (shortcuts.value != state)
            shortcuts.value = state
    }

    /**
     * Reads the published value, so it is false whenever visible is true.
     */
    val hasShortcut
        get() = shortcuts.value != null
}
