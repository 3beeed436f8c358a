/*
 * Chooses the typefaces the launcher draws text with from a stored font type, and lets users with
 * the purchase flag import their own font files. At construction it moves an older single-file
 * custom font into the fonts directory, builds a FontSet from preferences and registers for
 * activity results; getTypeface then maps italic and bold requests onto that set. An imported font
 * goes from the picked Uri through a size check, a copy into the private fonts directory, a
 * typeface check and cache trimming, and is then saved as the current font before the home
 * activity is recreated or the app restarted. Dialogs and handlers reach the private steps through
 * the public ...For accessors.
 */
package dralalio.launcher.text

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.TypedArray
import android.graphics.Typeface
import android.net.Uri
import android.provider.OpenableColumns
import android.widget.Toast
import androidx.core.content.edit
import dralalio.launcher.R
import dralalio.launcher.core.CoreComponent
import dralalio.launcher.core.LauncherComponent
import dralalio.launcher.purchase.PurchaseStateStore
import dralalio.launcher.util.LauncherShortcuts
import dralalio.launcher.util.SdkVersionFlags
import dralalio.launcher.util.StringCaseFormatter
import dralalio.launcher.util.SwitchCaseException
import app.launcher.ActivityEventHub
import app.launcher.ErrorReporter
import androidx.core.content.res.ResourcesCompat
import app.launcher.RecreateAction
import app.launcher.logError
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import kotlinx.coroutines.launch
import android.view.View
import dralalio.launcher.dialog.ActionDialog
import dralalio.launcher.dialog.DialogManager
import kotlinx.coroutines.delay

/**
 * Implements ActivityListener so the result of the font file picker arrives in onActivityResult;
 * the registration happens at the end of init.
 */
class FontManager(
    private val coroutineScope: CoreComponent,
    private val context: Context,
    private val preferences: SharedPreferences,
    private val purchaseManager: PurchaseStateStore,
    private val activityHost: ActivityEventHub
) : ActivityEventHub.ActivityListener {

    /**
     * Assigned in init through refreshFontSet and rebuilt by restartAfterFontChange when the app
     * is not restarted; getTypeface and buildFontList read it.
     */
    lateinit var fontSet: FontSet

    /**
     * Migration runs before the first refreshFontSet so a moved legacy font is already stored as
     * type 1. fontDirectory has only a getter and no backing field, so it can be used here
     * although it is declared below.
     */
    init {
        migrateLegacyFont()
        refreshFontSet()
        activityHost.addListener(this)
    }

    /**
     * Recomputed on each access, so callers get a fresh File under the current filesDir.
     */
    private val fontDirectory: File
        get() = File(context.filesDir, "fonts")

    // Font types: 0 = system default, 1 = custom font file, 2 = default bundled set, 3 = second bundled set
    private val fontType: Int
        get() {
            // Defaults to 2 when nothing is stored.
            val stored = preferences.getInt("dralalio.launcher.key.FONT_TYPE", 2)
            // A stored 1 without the purchase flag reads as 2 but is not rewritten, so the custom
            // font comes back once the flag is enabled again.
            return if (stored == 1 && !purchaseManager.getPurchaseFlags().enabled) {
                return 2
            } else stored
        }

    private val customFontFileName: String?
        get() = preferences.getString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", null)

    private val isHybridModeEnabled: Boolean
        get() = preferences.getBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", true)

    /**
     * True only when isAtLeastPie holds and isAtLeastAndroid10 does not. The same flag makes
     * restartAfterFontChange restart the app instead of recreating the activity, so on that path
     * the preference write finishes before the restart.
     */
    private fun shouldCommitSynchronously(): Boolean {
        return SdkVersionFlags.isAtLeastPie && !SdkVersionFlags.isAtLeastAndroid10
    }

    private fun refreshFontSet() {
        fontSet = createFontSet()
    }

    private fun saveFontType(type: Int) {
        // Throws IllegalArgumentException when type 1 is requested without the purchase flag.
        require(type != 1 || purchaseManager.getPurchaseFlags().enabled)
        val sync = shouldCommitSynchronously()
        preferences.edit(commit = sync) {
            putInt("dralalio.launcher.key.FONT_TYPE", type)
        }
    }

    // Evicts the least recently used fonts until the other stored fonts fit the count and size limits.
    private fun trimFontCache(file: File): Boolean {
        // If the current custom font is too large and cannot be deleted, the method reports
        // failure without touching the new file.
        if (!cleanupOversizedFont()) return false
        if (!file.exists()) return false
        val size = file.length()
        while (true) {
            // The directory is listed again on each pass, so a file deleted in the previous pass
            // no longer counts. A null listing, meaning the directory could not be read, is
            // treated as fitting.
            val others = fontDirectory.listFiles()?.filter { it != file }
            if (others != null && others.isNotEmpty()) {
                val usage = others.sumOf { it.length() }
                // Only the other files are counted, so up to 9 of them can stay beside the new
                // one. Example: new file 1,500,000 bytes, others 3,000,000: 4,500,000 exceeds
                // 4,000,000, so the oldest goes; if it held 1,000,000, then 2,000,000 + 1,500,000
                // fits and the loop returns true.
                if (others.size > MAX_FONT_FILE_COUNT || usage + size > MAX_FONT_CACHE_BYTES) {
                    val deleted = try {
                        others.minByOrNull { f -> f.lastModified() }?.delete() ?: false
                    } catch (e: SecurityException) { false }
                    // When nothing can be evicted, the new file is removed and false returned;
                    // otherwise the loop would run forever.
                    if (!deleted) {
                        file.delete()
                        return false
                    }
                } else return true
            } else return true
        }
    }

    private fun installFontFile(file: File) {
        // The file must sit directly in fontDirectory and the purchase flag must be on, otherwise
        // require throws.
        require(file.parentFile == fontDirectory)
        require(purchaseManager.getPurchaseFlags().enabled)
        // Setting lastModified to now makes this file the last one trimFontCache evicts.
        try { file.setLastModified(System.currentTimeMillis()) } catch (e: Exception) { ErrorReporter.report(e) }
        // The name is stored before type 1 so that createFontSet never sees type 1 with a stale
        // name after this call.
        saveFontFileName(file.name)
        saveFontType(1)
        restartAfterFontChange()
    }

    private fun showConfirmDialog(activity: LauncherComponent) {
        activity.dialogManager.show(CustomFontSetup(this, activity))
    }

    private fun showInfoDialog(activity: LauncherComponent) {
        activity.dialogManager.show(FontDialogBuilder(activity))
    }

    private fun importFontFromUri(uri: Uri): Boolean {
        // Fails when the metadata query fails, the reported size exceeds 8,000,000 bytes, no
        // stream opens or there is no display name.
        val info = queryFileInfo(uri) ?: return false
        if (info.size > MAX_FONT_SOURCE_BYTES) return false
        val stream = context.contentResolver.openInputStream(uri) ?: return false
        val name = info.name ?: return false
        return importFontStream(stream, name)
    }

    private fun createTypefaceOrNull(file: File): Typeface? {
        if (!file.exists()) return null
        return try {
            // A result identical to Typeface.DEFAULT is treated as an unusable file, the same as a
            // missing file or an exception.
            Typeface.createFromFile(file).takeIf { it !== Typeface.DEFAULT }
        } catch (e: RuntimeException) { null }
    }

    private fun queryFileInfo(uri: Uri): FileInfo? {
        return try {
            // Only the first row is read; an empty cursor gives null. A missing column makes
            // getString or getLong throw, which the generic catch logs and turns into null.
            context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    val name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    val size = cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE))
                    FileInfo(name, size)
                } else null
            }
        } catch (e: SecurityException) { null } catch (e: Exception) { e.logError(); null }
    }

    private fun createFontSet(): FontSet {
        val type = fontType
        // The custom set is used only when the flag is on, a name is stored and the file loads.
        // Otherwise type 1 falls through past the checks for 0 and 3 to the type 2 set.
        if (type == 1 && purchaseManager.getPurchaseFlags().enabled) {
            val name = customFontFileName
            if (name != null) {
                val custom = createTypefaceOrNull(File(fontDirectory, name))
                val customBold = Typeface.create(custom, Typeface.BOLD)
                if (custom != null) {
                    // In hybrid mode the regular slot gets the bundled serif and the custom font
                    // fills only the bold, italic and light slots; the medium slot gets its bold
                    // variant and the fallback defaults to the italic slot.
                    val regular = if (isHybridModeEnabled) getSerifTypeface() else custom
                    return FontSet(regular, custom, custom, customBold, custom)
                }
            }
        }
        if (type == 0) {
            val def = getDefaultTypeface()
            // The default system typeface fills the regular, bold, italic and fallback slots,
            // while medium and light use the named sans-serif families.
            return FontSet(def, def, def, Typeface.create("sans-serif-medium", Typeface.NORMAL), Typeface.create("sans-serif-light", Typeface.NORMAL))
        }
        // Any value other than 0, 1 or 3, including an unusable type 1, gets the last set. It
        // differs from the type 3 set in its bold and light slots.
        return if (type == 3) {
            FontSet(getSerifTypeface(), loadJosefinSans(), loadJosefinSans(), getBoldTypeface(), getLightTypeface(), getMediumTypeface())
        } else {
            FontSet(getSerifTypeface(), getItalicTypeface(), loadJosefinSans(), getBoldTypeface(), getSerifTypeface(), getMediumTypeface())
        }
    }

    private fun restartAfterFontChange() {
        val sync = shouldCommitSynchronously()
        // On the synchronous-commit path the whole app restarts. Otherwise fontSet is rebuilt in
        // place and a home-activity recreate is emitted on the coroutine scope so views pick up
        // the new set.
        if (sync) {
            LauncherShortcuts.restartApp(context)
        } else {
            refreshFontSet()
            coroutineScope.launch {
                activityHost.recreateActivity.emit(RecreateAction.RECREATE_HOME_ACTIVITY)
            }
        }
    }

    private fun saveHybridMode(enabled: Boolean) {
        val sync = shouldCommitSynchronously()
        // The new mode only takes effect once restartAfterFontChange rebuilds the set.
        preferences.edit(commit = sync) {
            putBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", enabled)
        }
        restartAfterFontChange()
    }

    private fun loadJosefinSans(): Typeface? = ResourcesCompat.getFont(context, JOSEFIN_SANS_RESOURCE_ID)

    private fun getBoldTypeface(): Typeface? = ResourcesCompat.getFont(context, JOSEFIN_SANS_BOLD_RESOURCE_ID)

    private fun copyFontStream(input: InputStream, name: String): Boolean {
        // Throws when the purchase flag is off; importFontStream catches this and reports failure.
        require(purchaseManager.getPurchaseFlags().enabled)
        // The result is ignored, because the directory may already exist.
        fontDirectory.mkdir()
        // Taking only the last path element keeps the copy inside fontDirectory, as
        // installFontFile requires. Example: "a/b/Foo.ttf" becomes "Foo.ttf". A file with the same
        // name is overwritten.
        val dest = File(fontDirectory, File(name).name)
        input.use { src -> FileOutputStream(dest).use { dst -> src.copyTo(dst) } }
        // A copy that does not load as a typeface is deleted before anything is stored.
        if (createTypefaceOrNull(dest) == null) {
            dest.delete()
            return false
        }
        if (!trimFontCache(dest)) return false
        installFontFile(dest)
        return true
    }

    private fun formatFontName(filename: String?): String {
        // Null or blank names give an empty string.
        if (filename == null || filename.isBlank()) return ""
        val base = stripExtension(filename)
        return StringCaseFormatter.spaceWords(base, true).toString()
    }

    private fun migrateLegacyFont() {
        // Runs only while the legacy key exists. The key is removed at the end even when copying
        // fails, so the migration is tried once.
        if (!preferences.contains("dralalio.launcher.key.CUSTOM_FONT_NAME")) return
        val legacy = File(context.filesDir, "launcher_font.ttf")
        // Example: a stored legacy name "Roboto" gives "Roboto.ttf"; a null value gives
        // "customFont.ttf".
        val newName = "${preferences.getString("dralalio.launcher.key.CUSTOM_FONT_NAME", null) ?: "customFont"}.ttf"
        val dest = File(fontDirectory, newName)
        try {
            if (legacy.exists()) {
                // copyTo creates missing parent directories but throws if the target exists. The
                // catch then leaves the legacy file in place.
                legacy.copyTo(dest)
                legacy.delete()
                preferences.edit {
                    putString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", newName)
                    saveFontType(1)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        preferences.edit { remove("dralalio.launcher.key.CUSTOM_FONT_NAME") }
    }

    private fun getSerifTypeface(): Typeface? = ResourcesCompat.getFont(context, SERIF_RESOURCE_ID)

    private fun getMediumTypeface(): Typeface? = ResourcesCompat.getFont(context, JOSEFIN_SANS_WOFF_RESOURCE_ID)

    private fun getLightTypeface(): Typeface? = ResourcesCompat.getFont(context, LIGHT_RESOURCE_ID)

    /**
     * Cuts at the last dot only: "a.b.ttf" gives "a.b", and a name without a dot is returned
     * whole.
     */
    private fun stripExtension(filename: String): String = filename.substringBeforeLast(".")

    private fun cleanupOversizedFont(): Boolean {
        val name = customFontFileName ?: return true
        val file = File(fontDirectory, name)
        // Returns true when no custom font is stored, the file is missing or it is at most
        // 1,000,000 bytes; otherwise returns whether the delete succeeded.
        return if (file.exists() && file.length() > MAX_FONT_FILE_BYTES) file.delete() else true
    }

    private fun getItalicTypeface(): Typeface? = ResourcesCompat.getFont(context, CABIN_RESOURCE_ID)

    private fun saveFontFileName(filename: String?) {
        val sync = shouldCommitSynchronously()
        preferences.edit(commit = sync) {
            putString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", filename)
        }
    }

    private fun getDefaultTypeface(): Typeface? = Typeface.DEFAULT

    /**
     * Fills the picker: three fixed tiles for types 0, 2 and 3, then the current custom font and
     * the other imported files. The tile for the stored type is preselected.
     */
    private fun buildFontList(dialog: FontPickerDialog.FontAdapter.FontOptionBuilder, activity: LauncherComponent, customFonts: List<File>) {
        dialog.setTitle(R.string.settings_typography)
        dialog.addTile(StandardFontOption(0), R.string.settings_typography_default_item_name, typeface = getDefaultTypeface())
        val regular = StandardFontOption(2)
        val rn = context.getString(R.string.settings_typography_font_label)
        val prop = context.getString(R.string.settings_typography_proportional_font_type)
        dialog.addTile(regular, R.string.settings_typography_regular_item_name, subtitle = context.getString(R.string.settings_typography_font_variant, rn, prop), typeface = getItalicTypeface())
        val default = StandardFontOption(3)
        val jrn = context.getString(R.string.settings_typography_font_label)
        val jprop = context.getString(R.string.settings_typography_alternative_font_type)
        dialog.addTile(default, R.string.settings_typography_typeface_default, subtitle = context.getString(R.string.settings_typography_font_variant, jrn, jprop), typeface = loadJosefinSans())
        val current = StandardFontOption(fontType)
        // A custom tile is shown only when type 1 is active and its file is among customFonts.
        val customMatch = if (fontType == 1) {
            val saved = customFontFileName
            customFonts.firstOrNull { it.name == saved }
        } else null
        // Only when the current custom font is found are the other files sorted; otherwise
        // customFonts keeps the order it came in.
        val listToShow = if (customMatch != null) {
            customFonts.filter { it != customMatch }.sortedWith(FileNameComparator())
        } else customFonts
        if (customMatch != null) {
            val customLabel = context.getString(R.string.settings_typography_custom_item_name)
            val italicLabel = context.getString(if (isHybridModeEnabled) R.string.settings_hybrid_font_note else R.string.settings_italic_font_note)
            val subtitle = context.getString(R.string.settings_typography_custom_font_hint)
            val prop = context.getString(R.string.settings_typography_italic_font_type, customLabel, italicLabel, subtitle)
            // Its preview uses the bold slot of the current set, which is the custom font itself.
            dialog.addTile(StandardFontOption(1), title = getCurrentFontName(), subtitle = prop, typeface = fontSet.pickTypeface(false, true))
        }
        if (listToShow.isNotEmpty()) {
            for (file in listToShow) {
                // Files that do not load as a typeface are skipped without a tile.
                val tf = createTypefaceOrNull(file) ?: continue
                dialog.addTile(FontHistoryOption(file), title = formatFontName(file.name), typeface = tf, onClick = FontDeleteAction(file, activity))
            }
            // The header is added after the file tiles and only when there is at least one file to
            // list.
            dialog.addHeader(R.string.dropdown_item_name)
        }
        dialog.updateSelection(current)
        dialog.onSingleSelectionComplete(dismissOnSelect = true, callback = EventHandler(this, activity, current))
        dialog.positiveButton(R.string.continue_button) { showConfirmDialogFor(activity) }
    }

    private fun importFontStream(input: InputStream, name: String): Boolean {
        // Any exception, including a failed require, is logged and turned into false, so
        // onActivityResult shows the error toast.
        return try { copyFontStream(input, name) } catch (e: Exception) { e.logError(); false }
    }

    fun getCurrentFontName(): String {
        // fontType already reads an unpurchased 1 as 2. A type 1 with no saved name shows a fixed
        // label, and any unknown value throws SwitchCaseException.
        return when (fontType) {
            0 -> context.getString(R.string.settings_typography_default_item_name)
            2 -> context.getString(R.string.settings_typography_regular_item_name)
            3 -> context.getString(R.string.settings_typography_typeface_default)
            1 -> {
                val saved = customFontFileName
                when {
                    saved == null || saved.isEmpty() -> context.getString(R.string.settings_typography_image_no_preview)
                    else -> formatFontName(saved)
                }
            }
            else -> throw SwitchCaseException(fontType)
        }
    }

    /**
     * pickTypeface maps italic and bold to medium, italic alone to italic, bold alone to bold and
     * neither to regular. light and fallback are not chosen by pickTypeface; fallback defaults to
     * the italic argument.
     */
    class FontSet(private val regular: Typeface?, private val bold: Typeface?, private val italic: Typeface?, private val medium: Typeface?, val light: Typeface?, val fallback: Typeface? = italic) {
        fun pickTypeface(italic: Boolean, bold: Boolean): Typeface? {
            return if (italic) { if (bold) this.medium else this.italic } else { if (bold) this.bold else this.regular }
        }
    }

    fun getTypeface(baseTypeface: Typeface?, ta: TypedArray? = null): Typeface? {
        // Italic comes from index 0 of the TypedArray and defaults to false. Bold comes only from
        // baseTypeface.isBold, so the base family is dropped. Example: a bold base with no array
        // gives the bold slot.
        val italic = ta != null && ta.getBoolean(0, false)
        val bold = baseTypeface?.isBold ?: false
        return fontSet.pickTypeface(italic, bold)
    }

    class FileInfo(val name: String?, val size: Long)

    fun showFontPicker(activity: LauncherComponent) {
        activity.launch(block = FontChooserContinuation(this, activity))
    }

    override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Request code of the font file picker
        if (requestCode != 5404) return false
        // Any other request code returns false. For this one, true is returned even when the user
        // cancelled, and only RESULT_OK goes on to import.
        if (resultCode != Activity.RESULT_OK) return true
        val uri = data?.data
        val imported = uri != null && importFontFromUri(uri)
        // A failed import, or a missing Uri, shows a toast and leaves the current font unchanged.
        if (imported) {
            coroutineScope.launch { activityHost.recreateActivity.emit(RecreateAction.RECREATE_HOME_ACTIVITY) }
        } else {
            Toast.makeText(activity, R.string.create_font_error, Toast.LENGTH_SHORT).show()
        }
        return true
    }

    /**
     * Never handles permission results.
     */
    override fun onPermissionResult(activity: Activity, requestCode: Int, permission: String, granted: Boolean): Boolean = false

    // Access for the dialogs and handlers of the font picker
    fun getPurchaseManager(): PurchaseStateStore {
        return this.purchaseManager
    }

    fun applyFontTypeFor(type: Int) {
        this.saveFontType(type)
    }

    fun showInfoDialogFor(activity: LauncherComponent) {
        this.showInfoDialog(activity)
    }

    fun installFontFileFor(file: File) {
        // Keeps installFontFile's preconditions: the file must be in fontDirectory and the
        // purchase flag must be on.
        this.installFontFile(file)
    }

    fun showConfirmDialogFor(activity: LauncherComponent) {
        this.showConfirmDialog(activity)
    }

    fun getFontDirectoryFor(): File {
        return this.fontDirectory
    }

    fun getFontTypeFor(): Int {
        return this.fontType
    }

    fun formatFontNameFor(filename: String?): String {
        return this.formatFontName(filename)
    }

    fun getRegularTypefaceFor(): Typeface? {
        return this.loadJosefinSans()
    }

    fun restartAfterFontChangeFor() {
        this.restartAfterFontChange()
    }

    fun setHybridModeFor(enabled: Boolean) {
        this.saveHybridMode(enabled)
    }

    fun buildFontSheetFor(dialog: FontPickerDialog.FontAdapter.FontOptionBuilder, activity: LauncherComponent, customFonts: List<File>) {
        this.buildFontList(dialog, activity, customFonts)
    }

    fun getContextAccessor(): Context {
        return this.context
    }

    fun getActivityHost(): ActivityEventHub {
        return this.activityHost
    }

    fun isHybridModeEnabledFor(): Boolean {
        return this.isHybridModeEnabled
    }

    companion object {
        const val JOSEFIN_SANS_RESOURCE_ID = 2131296256
        const val JOSEFIN_SANS_BOLD_RESOURCE_ID = 2131296257
        const val SERIF_RESOURCE_ID = 2131296263
        const val CABIN_RESOURCE_ID = 2131296265
        const val JOSEFIN_SANS_WOFF_RESOURCE_ID = 2131296259
        const val LIGHT_RESOURCE_ID = 2131296262
        /**
         * MAX_FONT_FILE_COUNT and MAX_FONT_CACHE_BYTES are checked in trimFontCache,
         * MAX_FONT_FILE_BYTES only against the current custom font in cleanupOversizedFont, and
         * MAX_FONT_SOURCE_BYTES against the size the Uri reports before copying.
         */
        private const val MAX_FONT_FILE_COUNT = 9
        private const val MAX_FONT_FILE_BYTES = 1000000L
        private const val MAX_FONT_CACHE_BYTES = 4000000L
        private const val MAX_FONT_SOURCE_BYTES = 8000000L
    }

    /**
     * Builds the dialog that explains custom fonts, with a preview layout set up by
     * ContentViewInit.
     */
    internal inner class FontDialogBuilder(internal val launcher: LauncherComponent) : (ActionDialog.Builder) -> Unit {
        internal val fontManager get() = this@FontManager

        override fun invoke(builder: ActionDialog.Builder) {
            builder.apply {
                setTitle(R.string.title_preference_custom_font)
                setCancelable()
                setContentLayout(R.layout.dialog_font_preview, ContentViewInit(this@FontDialogBuilder))
                setMessage(R.string.pref_about_custom_font)

                // With the purchase flag on, the positive button switches to type 3. Without it, a
                // promo is shown in place of that button.
                if (launcher.purchaseManager.getPurchaseFlags().enabled) {
                    setPositiveButton(R.string.simple_just_do_it) { _ ->
                        if (getFontTypeFor() != 3) {
                            launcher.launch {
                                delay(300)
                                applyFontTypeFor(3)
                                restartAfterFontChangeFor()
                            }
                        }
                    }
                } else {
                    setPromo(launcher.purchaseManager)
                }

                // Both the cancel button and an unchecked check action open the font picker.
                setCancelButton { _ ->
                    showFontPicker(launcher)
                }

                setCheckedAction { checked ->
                    if (!checked) {
                        showFontPicker(launcher)
                    }
                }
            }
        }
    }

    /**
     * Click action for an imported font's tile; it asks for confirmation before deleting that
     * file.
     */
    private inner class FontDeleteAction(private val file: File, private val launcher: LauncherComponent) : (View) -> Boolean {

        override fun invoke(v: View): Boolean {
            launcher.dialogManager.show {
                setTitle(formatFontNameFor(file.name))
                setMessage(R.string.font_delete_confirm)
                setPositiveButton(R.string.simple_delete) { _ ->
                    try {
                        // Only the file is deleted; the preferences are not changed.
                        file.delete()
                    } catch (e: Exception) {
                        ErrorReporter.reportException(e)
                    }
                }

                // The font picker is reopened whatever value the check action receives.
                setCheckedAction { _ ->
                    showFontPicker(launcher)
                }
            }
            // Always returns true after showing the dialog.
            return true
        }
    }
}
