package dralalio.launcher.ui

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.EditText
import app.launcher.PageType
import dralalio.launcher.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// The details menu that a long press on an app opens, and what its actions change.
@RunWith(RobolectricTestRunner::class)
class MenuTest : LauncherDriver() {
    /** Long-presses the app row [label]: the menu's actions, as its rows show them. */
    private fun menu(activity: HomeActivity, label: String): List<String> {
        // The menu's actions are the visible texts of cached_items_list.
        row(activity, label).performLongClick()
        idle(activity)
        return texts(activity.findViewById(R.id.cached_items_list))
    }

    /** Types [name] into the open menu's title and closes the menu. */
    private fun rename(activity: HomeActivity, name: String) {
        val title = activity.findViewById<EditText>(R.id.title)
        title.requestFocus()
        idle(activity)
        title.setText(name)
        // The new name is read when the menu closes with back, as the following asserts show.
        activity.onBackPressed()
        idle(activity)
    }

    @Test
    fun longPressingAnAppOpensItsMenuWithTheActionsForWhereItStands() {
        val activity = home(listOf("Camera"), "Maps", "Camera")
        openAppList(activity)
        // Maps, seen from the app list and not a favourite, offers "Add to favorites". Camera, a
        // favourite, offers "Edit favorites".
        assertEquals(listOf("Add to favorites", "Usage", "Hide", "Uninstall", "More"), menu(activity, "Maps"))
        activity.onBackPressed()
        idle(activity)
        assertEquals(listOf("Edit favorites", "Usage", "Hide", "Uninstall", "More"), menu(activity, "Camera"))
    }

    @Test
    fun onHomeHideAndRenameWaitBehindMore() {
        val activity = home(listOf("Camera"), "Maps", "Camera")
        assertEquals(listOf("Edit favorites", "Usage", "Uninstall", "More"), menu(activity, "Camera"))
        click(activity, "More")
        val expanded = texts(activity.findViewById(R.id.cached_items_list))
        assertFalse(expanded.contains("More"))
        assertTrue(expanded.containsAll(listOf("Edit icon or name", "Hide", "Hide this app from the list")))
    }

    @Test
    fun renamingAnAppFilesItUnderItsNewNameAndAnEmptyNameGivesBackItsOwn() {
        val activity = home(listOf("Camera"), "Maps", "Camera")
        openAppList(activity)
        menu(activity, "Maps")
        rename(activity, "Atlas")
        // Flattened rows alternate a section letter and an app, so the renamed Maps is filed under
        // A.
        assertEquals(listOf("A", "Atlas", "C", "Camera"), rows(activity).flatten().take(4))

        menu(activity, "Atlas")
        // An empty name brings back the label "Maps" under M.
        rename(activity, "")
        assertEquals(listOf("C", "Camera", "M", "Maps"), rows(activity).flatten().take(4))
    }

    @Test
    fun aHiddenAppLeavesTheListAndShowsOnTheHiddenAppsPageUntilUnhidden() {
        val activity = home(listOf("Camera"), "Maps", "Camera")
        openAppList(activity)
        menu(activity, "Maps")
        click(activity, "Hide")
        // The first Hide leaves a second "Hide" on screen, and this click takes it.
        click(activity, "Hide")
        assertFalse(rows(activity).flatten().contains("Maps"))

        row(activity, "Hidden apps").performClick()
        idle(activity)
        // BLACKLIST is the page type of the hidden apps page.
        assertEquals(PageType.BLACKLIST, screen(activity))
        assertTrue(rows(activity).contains(listOf("Maps")))
        menu(activity, "Maps")
        click(activity, "Unhide")
        assertFalse(rows(activity).flatten().contains("Maps"))

        activity.onBackPressed()
        idle(activity)
        openAppList(activity)
        assertTrue(rows(activity).contains(listOf("Maps")))
    }

    @Test
    fun aFavouriteAddedFromTheMenuStaysOnHomeAfterARestartUntilItIsUnselected() {
        val activity = home(listOf("Camera"), "Maps", "Camera")
        openAppList(activity)
        menu(activity, "Maps")
        click(activity, "Add to favorites")
        assertEquals(PageType.ADD_TO_FAVORITES, screen(activity))
        tap(fab(activity))
        idle(activity)
        // Favourites close the home list, in the order Camera then Maps.
        assertEquals(listOf(listOf("Camera"), listOf("Maps")), rows(activity).takeLast(2))

        val again = restart(activity)
        assertEquals(listOf(listOf("Camera"), listOf("Maps")), rows(again).takeLast(2))
        menu(again, "Maps")
        click(again, "Edit favorites")
        // Clicking a selected row on the favourites page unselects it.
        row(again, "Maps", "maps").performClick()
        tap(fab(again))
        idle(again)
        assertEquals(PageType.HOME, screen(again))
        assertFalse(rows(again).flatten().contains("Maps"))
    }

    @Test
    fun appInfoAndUninstallOpenTheSystemPagesOfTheApp() {
        val activity = home(listOf("Camera"), "Maps", "Camera")
        menu(activity, "Camera")
        activity.findViewById<View>(R.id.edit).performClick()
        val info = shadowOf(context).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, info.action)
        // The label Camera is installed as package com.example.camera.
        assertEquals("package:com.example.camera", info.dataString)

        menu(activity, "Camera")
        click(activity, "Uninstall")
        val uninstall = shadowOf(context).nextStartedActivity
        assertEquals(Intent.ACTION_DELETE, uninstall.action)
        assertEquals("package:com.example.camera", uninstall.dataString)
    }
}
