package dralalio.launcher.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Typeface
import android.widget.TextView
import dralalio.launcher.HostDocuments
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import dralalio.launcher.purchase.PurchaseFlags
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Fonts: the picker in the look settings, stored custom fonts, their import and the hybrid mode.
@RunWith(RobolectricTestRunner::class)
class FontTest : LauncherDriver() {
    private fun font(activity: HomeActivity): Typeface? = row(activity, "Camera").findViewById<TextView>(R.id.header_name).typeface

    @Test
    fun aFontChosenInThePickerIsStoredAndTheHomeRowsUseItOnceRecreated() {
        val home = home(listOf("Camera"), "Camera")
        File(context.filesDir, "fonts").apply { mkdirs() }.resolve("lato_light.ttf").writeBytes(File("../../src/main/res/font/light.ttf").readBytes())
        val before = font(home)
        val settings = picker(home)
        assertTrue(texts(settings.window.decorView).containsAll(listOf("System", "Cabin", "Font, proportional", "Josefin Sans", "Font, alternative", "Lato Light", "Stored fonts")))
        tapIn(settings, home, "System")
        assertEquals(0, LauncherApplication.getComponent(home).preferences.getInt("dralalio.launcher.key.FONT_TYPE", 2))
        assertTrue(home.isFinishing)
        val again = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(home).nextStartedActivity).setup().get().also { idle(it) }
        assertEquals(Typeface.DEFAULT, font(again))
        assertNotEquals(before, font(again))
    }

    /** A font imported before, kept under filesDir/fonts. */
    private fun storedFont(name: String = "lato_light.ttf") = File(context.filesDir, "fonts").apply { mkdirs() }.resolve(name).apply { writeBytes(File("../../src/main/res/font/light.ttf").readBytes()) }

    private fun picker(home: HomeActivity) = openLookSettings(home).also { tapIn(it, home, "Font") }

    @Test
    fun aStoredFontNeedsProAndItsHybridModeIsStoredAndApplied() {
        storedFont()
        val home = home(listOf("Camera"), "Camera")
        val component = LauncherApplication.getComponent(home)
        val settings = picker(home)
        tapIn(settings, home, "Lato Light")
        assertTrue(texts(settings.window.decorView).contains("Custom font")) // not pro: the custom font sheet offers pro
        assertEquals(2, component.preferences.getInt("dralalio.launcher.key.FONT_TYPE", 2))
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false)) // the test's own call
        tapIn(settings, home, "Font")
        tapIn(settings, home, "Lato Light")
        assertEquals(1, component.preferences.getInt("dralalio.launcher.key.FONT_TYPE", 2))
        assertEquals("lato_light.ttf", component.preferences.getString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", null))
        val serif = androidx.core.content.res.ResourcesCompat.getFont(context, R.font.serif)
        assertEquals(serif, component.textEditor.fontSet.pickTypeface(false, false)) // hybrid: the regular text stays in the bundled serif
        tapIn(settings, home, "Font")
        tapIn(settings, home, "Lato Light")
        assertTrue(texts(settings.window.decorView).contains("Uses the system font where the chosen font lacks a character.")) // the message stays beside the box
        tapIn(settings, home, "Hybrid mode")
        assertEquals(false, component.preferences.getBoolean("dralalio.launcher.key.CUSTOM_FONT_USE_HYBRID_MODE", true))
        assertNotEquals(serif, component.textEditor.fontSet.pickTypeface(false, false))
    }

    @Test
    fun aStoredFontIsDeletedFromThePicker() {
        val font = storedFont()
        val home = home(listOf("Camera"), "Camera")
        val settings = picker(home)
        find(settings.window.decorView, "Lato Light")!!.let { var v = it; while (!v.isLongClickable) v = v.parent as android.view.View; v.performLongClick() }
        idle(home)
        tapIn(settings, home, "Delete")
        assertFalse(font.exists())
        assertFalse(texts(settings.window.decorView).contains("Lato Light"))
    }

    @Test
    fun anImportedFontIsCheckedCopiedAndSelectedAndAFileThatIsNoFontOrTooLargeIsRefused() {
        val home = home(listOf("Camera"), "Camera")
        val component = LauncherApplication.getComponent(home)
        Robolectric.setupContentProvider(HostDocuments::class.java, "host.documents")
        File(context.cacheDir, "documents").apply { mkdirs() }.let { docs ->
            docs.resolve("Lato.ttf").writeBytes(File("../../src/main/res/font/light.ttf").readBytes())
            docs.resolve("notes.ttf").writeText("not a font")
            docs.resolve("huge.ttf").writeBytes(ByteArray(8_000_001))
        }
        val settings = picker(home)
        component.purchaseManager.setPurchaseState(PurchaseFlags(true, false, false, false, false)) // the test's own call, once the settings asked the store
        tapIn(settings, home, "Continue")
        tapIn(settings, home, "Choose")
        val (picker, request) = listOf(home, settings).flatMap { a -> generateSequence { shadowOf(a).nextStartedActivityForResult }.map { a to it }.toList() }
            .first { it.second.intent.action == Intent.ACTION_GET_CONTENT }
        assertEquals(5404, request.requestCode)
        fun pick(name: String) {
            shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(HostDocuments.open(name)))
            idle(home)
        }
        for (refused in listOf("notes.ttf", "huge.ttf")) {
            pick(refused)
            assertEquals(context.getString(R.string.create_font_error), ShadowToast.getTextOfLatestToast())
            assertFalse(File(context.filesDir, "fonts/$refused").exists())
        }
        pick("Lato.ttf")
        assertTrue(File(context.filesDir, "fonts/Lato.ttf").exists())
        assertEquals(1, component.preferences.getInt("dralalio.launcher.key.FONT_TYPE", 2))
        assertEquals("Lato.ttf", component.preferences.getString("dralalio.launcher.key.CUSTOM_FONT_FILE_NAME", null))
    }
}
