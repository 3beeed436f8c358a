package dralalio.launcher.ui

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import app.launcher.PageType
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Search on home is a setting (off at first): the field over the home list opens the search page.
@RunWith(RobolectricTestRunner::class)
class SearchTest : LauncherDriver() {
    private fun searchOnHome(): Pair<HomeActivity, EditText> {
        // The labels give "ma" at a label's start, inside a first word, and at a second word's
        // start.
        val activity = withSearchOnHome(home(listOf("Camera"), "Camera", "Maps", "Google Maps", "Smart Launcher", "Calendar"))
        val field = activity.findViewById<EditText>(R.id.search_field)
        assertTrue(field.isShown)
        field.requestFocus()
        idle(activity)
        return activity to field
    }

    @Test
    fun typingRanksTheAppsByWhereTheQueryStandsAndOffersThePlayStore() {
        val (activity, field) = searchOnHome()
        assertEquals(PageType.SEARCH, screen(activity))
        assertTrue(field.hasFocus())
        field.setText("ma")
        idle(activity)
        // The order follows where "ma" stands in the label: Maps at 0, Smart Launcher at 1, Google
        // Maps at 7. The Play Store entry comes last.
        assertEquals(listOf("Maps", "Smart Launcher", "Google Maps", "Search in Play Store"), rows(activity).flatten())
        field.setText("l") // a single letter: at a word's start only
        idle(activity)
        // Calendar and Google Maps hold "l" only inside a word.
        assertEquals(listOf("Smart Launcher"), rows(activity).flatten())
        field.setText("zzz")
        idle(activity)
        click(activity, "Search in Play Store")
        // The query goes into the store's search URI.
        assertEquals("market://search?q=zzz", shadowOf(context).nextStartedActivity.dataString)
        field.setText("")
        idle(activity)
        // An empty query shows no rows, not even the Play Store entry.
        assertEquals(emptyList<String>(), rows(activity).flatten())
    }

    @Test
    fun enterOpensTheFirstMatchAndBackLeavesTheSearch() {
        val (activity, field) = searchOnHome()
        field.setText("ca") // Calendar and Camera both start with it: the list's order
        idle(activity)
        field.onEditorAction(EditorInfo.IME_ACTION_GO)
        idle(activity)
        assertEquals("com.example.calendar", shadowOf(activity).nextStartedActivity.component?.packageName)
        activity.onBackPressed()
        idle(activity)
        assertEquals(PageType.HOME, screen(activity))
        // Back clears the field and drops its focus.
        assertEquals("", field.text.toString())
        assertFalse(field.hasFocus())
    }

    @Test
    fun enterRunsATypedCommandWithoutCaseOrSpacesAndOtherWordsAndABadResizeAreNoCommand() {
        val (activity, field) = searchOnHome()
        val preferences = LauncherApplication.getComponent(activity).preferences
        // Surrounding spaces and letter case are ignored.
        type(activity, " Legacy Calendar ")
        assertTrue(preferences.getBoolean("dralalio.launcher.key.CALENDAR_OPEN_DIRECTLY", false))
        assertEquals("\ud83d\udca1", ShadowToast.getTextOfLatestToast())
        assertEquals("", field.text.toString())
        for (word in listOf("ratee", "resize.5.x")) {
            type(activity, word)
            assertEquals(word, field.text.toString()) // the search's Enter: no result to open
        }
        // "resize.5.x" stores no column count.
        assertFalse(preferences.contains("dralalio.launcher.key.GRID_COLUMNS"))
        // Only the legacy calendar command showed a toast.
        assertEquals(1, ShadowToast.shownToastCount())
        type(activity, "installationtoken") // no token is issued here: the sheet shows it unknown under its title
        assertTrue(texts(activity.window.decorView).containsAll(listOf("Installation token", "[UNKNOWN]", "Copy")))
    }

    @Test
    fun theButtonOnHomeSearchesWithGoogleItsSwipeAsksTheAssistantItsLongPressStartsAVoiceCommand() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        tap(fab(activity))
        idle(activity)
        assertEquals("com.google.android.googlequicksearchbox", shadowOf(activity).nextStartedActivity.component?.packageName)
        val t = android.os.SystemClock.uptimeMillis()
        listOf(android.view.MotionEvent.ACTION_DOWN to 300f, android.view.MotionEvent.ACTION_MOVE to 150f, android.view.MotionEvent.ACTION_UP to 0f)
            .forEachIndexed { i, (action, y) -> fab(activity).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10L, action, 5f, y, 0)) }
        // The swipe runs upward from y 300 to 0 in steps 10 ms apart.
        assertEquals("com.google.android.googlequicksearchbox.TEXT_ASSIST", shadowOf(context).nextStartedActivity?.action)
        // A DOWN with no UP, then idle's simulated seconds, holds long enough for a long press.
        fab(activity).dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        idle(activity)
        assertEquals(Intent.ACTION_VOICE_COMMAND, shadowOf(context).nextStartedActivity?.action)
    }

    @Test
    fun withoutSesameTheIntegrationSaysHowToGetIt() {
        val activity = home(listOf("Camera"), "Camera", "Maps")
        val sesame = LauncherApplication.getComponent(activity).sesameManager
        // No Sesame is installed here, so setEnabled reports false to its callback.
        assertFalse(sesame.isEdgeSupportedOf)
        var enabled: Boolean? = null
        sesame.setEnabled(true) { enabled = it }
        idle(activity)
        assertEquals(false, enabled)
        click(activity, context.getString(R.string.text_7f11006a))
        assertTrue(shadowOf(activity).nextStartedActivity.dataString!!.endsWith("/article/20-sesame-integration"))
    }
}
