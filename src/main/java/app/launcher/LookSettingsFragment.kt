/*
 * Shows a live preview of one app icon and its label under the current look settings, and redraws
 * it when a look key changes or the launcher item list changes. Init registers the fragment as an
 * item listener and a forever observer of changed keys, then loads the stored entry for the
 * preview component and its matching app item on an IO thread. animateOut removes both
 * registrations. Icon shape or pack changes rebuild the icon drawable off the main thread before
 * redrawing, font changes go to the font settings, and any other key just redraws.
 */
package app.launcher

import android.transition.TransitionManager
import android.view.ContextThemeWrapper
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogHost
import dralalio.launcher.icon.AdaptiveIconManager
import dralalio.launcher.settings.SettingsViewModelProvider
import com.rishabhharit.roundedimageview.RoundedImageView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LookSettingsFragment(
    settings: SettingsViewModelProvider,
    parent: ScreenNode.PendingMove,
) : ScreenNode(settings, parent, R.layout.screen_look_settings), PackageChangedListener {

    private val previewContainer = rootView.findViewById<FrameLayout>(R.id.preview_container)
    private val previewBackground = rootView.findViewById<RoundedImageView>(R.id.preview_background)
    private val previewContent = previewContainer.findViewById<ViewGroup>(R.id.preview_content)
    /**
     * The cast throws ClassCastException if parent.holder is any other type.
     */
    private val lookSettings = parent.holder as LookSettingsScreenModel

    /**
     * Stays null until the init coroutine finds the item, and both preview methods return early
     * while it is null.
     */
    private var iconTarget: AppItem? = null
    /**
     * Source entry for icon creation in updatePreviewIcon, which does nothing while this is null.
     */
    private var currentIcon: HiddenItem? = null

    /**
     * Any key other than the three named ones falls to a plain redraw.
     */
    private val observer = Observer<String> { key ->
        when (key) {
            "dralalio.launcher.key.ICON_SHAPE",
            "dralalio.launcher.key.ICON_PACK_PACKAGE" -> updatePreviewIcon()
            "dralalio.launcher.key.FONT_TYPE" -> settings.fontSettings.setFont(parent)
            else -> onPreviewChanged()
        }
    }

    init {
        screen.launcherItems.addListener(this)
        lookSettings.changedKeys.observeForever(observer)

        // The lookup runs on Dispatchers.IO, and onPreviewChanged runs only after withContext
        // returns, back on the lifecycleScope dispatcher where views can be touched.
        settings.activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                currentIcon = screen.database.itemDao().findEntryByKey(
                    PreviewComponent.componentName.packageName,
                    PreviewComponent.componentName.className,
                    screen.compatibility.tryEnable(),
                )
                // The item id is parsed from the entry's version field, and if either the entry or
                // the item is missing, iconTarget stays null and the preview is never drawn.
                iconTarget = currentIcon?.let { parseItemId(it.version) }?.let { id ->
                    screen.launcherItems.getItem(id, true)
                }
            }
            onPreviewChanged()
        }
    }

    override fun animateOut() {
        // Undoes what init registered, so the forever observer stops calling into this fragment
        // once it leaves.
        lookSettings.changedKeys.removeObserver(observer)
        screen.launcherItems.removeListener(this)
        super.animateOut()
    }

    override fun onItemsChanged(old: List<ItemInfo>?, added: List<ItemInfo>?, removed: List<ItemInfo>?) {
        onPreviewChanged()
    }

    private fun onPreviewChanged() {
        val target = iconTarget ?: return

        // The theme is resolved on every redraw, so a theme change shows up on the next call.
        val theme = ContextThemeWrapper(context.activity, screen.themeProvider.getTheme())
        val backgroundColor = context.activity.getDrawable(
            theme.resolveDrawableAttr(R.attr.colorSurfaceVariant)
        )
        previewBackground.setImageDrawable(backgroundColor)

        // A fresh preference view is built into previewContent on each redraw.
        val iconTextPreference = IconTextPreference(
            screen,
            DialogHost(),
            previewContent,
        )
        val preview = iconTextPreference.view as ViewGroup
        // Started before the changes below, so those changes are animated.
        TransitionManager.beginDelayedTransition(preview)

        AppHsi(screen, 0, ItemMode.NONE, 0, target).also { hsi ->
            hsi.flagTwo = hsi.screen.prefs.getBoolean("dralalio.launcher.key.HIDE_DESKTOP_LABELS", false)
            hsi.item = iconTextPreference
            iconTextPreference.titleView.run {
                setTextColor(theme.resolveColorAttr(R.attr.colorOnSurface))
                setShadowLayer(
                    theme.resolveDimenAttr(android.R.attr.shadowRadius),
                    theme.resolveDimenAttr(android.R.attr.shadowDx),
                    theme.resolveDimenAttr(android.R.attr.shadowDy),
                    theme.resolveColorAttr(R.attr.colorShadow),
                )
            }
        }
    }

    private fun updatePreviewIcon() {
        val target = iconTarget ?: return

        currentIcon?.let { original ->
            context.activity.lifecycleScope.launch {
                val drawable = withContext(Dispatchers.IO) {
                    // If no activity resolves, the drawable is null and setIcon still receives it.
                    screen.launcherApps.resolveActivity(target.appInfo)?.run {
                        screen.compatibility.tryEnable()
                        val iconPack = screen.iconPackFor.iconPack
                        val module = screen.iconPackFor.iconFactory
                        val shapePathMessage =
                            "CURRENT_ICON_SHAPE_PATH_STRING: " + AdaptiveIconManager.shapePathRef.get()

                        val iconData = module.createIconData(this, original, iconPack, null, false)
                        AdaptiveIconManager.decodeBitmapDrawable(iconData?.data)
                    }
                }
                // Runs after the IO block returns, so the icon is set and redrawn on the
                // lifecycleScope dispatcher.
                target.setIcon(drawable)
                onPreviewChanged()
            }
        }
    }
}
