/*
 * Represents an app's header row in a shortcut list. The app label is loaded once and shortened,
 * and the shortened text keys the alphabet scrollbar. Binding shows the label at once, then badges
 * the app icon for the profile's user on the IO dispatcher in a coroutine started from launcher,
 * with the job attached to the view holder.
 */
package dralalio.launcher.shortcut

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import app.launcher.ItemAdapter
import app.launcher.BaseIconPreference
import app.launcher.LabelFormatter
import app.launcher.BlacklistEntry
import app.launcher.PackageUser
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.icon.IconBitmapFactory
import dralalio.launcher.scrollbar.AlphabetSection
import dralalio.launcher.scrollbar.ListItem
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ShortcutPreviewHeader(
    launcher: LauncherComponent,
    private val packageManager: PackageManager,
    private val appInfo: ApplicationInfo,
    internal val profileHandle: PackageUser,
    formatter: LabelFormatter,
    private val iconCache: IconBitmapFactory
) : BlacklistEntry(launcher, 24) {

    private val enabled = true
    /**
     * Loaded in the constructor, so building a header does package manager work on the calling
     * thread.
     */
    private val appLabel: CharSequence = appInfo.loadLabel(packageManager)
    val labelText: String = formatter.shorten(appLabel)
    val label get() = labelText
    private val sectionItem: ListItem = AlphabetSection(labelText)

    override fun getScrollbarState(): ListItem = sectionItem
    override fun isPinned(): Boolean = enabled

    override fun onBindViewHolderInternal(holder: ItemAdapter.BaseViewHolder) {
        val preference = holder as BaseIconPreference
        // The icon loading job only holds the holder weakly
        val preferenceRef = WeakReference(preference)

        // The title shows the full label, while the scrollbar uses the shortened one.
        preference.titleView.text = appLabel
        preference.setJob(launcher.launch {
            val icon = withContext(Dispatchers.IO) {
                iconCache.badgeDrawable(
                    appInfo.loadIcon(packageManager),
                    profileHandle.user
                )
            }
            // The icon is dropped if this coroutine was cancelled, or if the holder has since been
            // collected.
            if (isActive) {
                preferenceRef.get()?.setIcon(icon)
            }
        })
    }
}
