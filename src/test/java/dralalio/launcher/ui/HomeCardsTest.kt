package dralalio.launcher.ui

import com.airbnb.lottie.LottieAnimationView
import dralalio.launcher.R
import dralalio.launcher.core.LauncherApplication
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The home page's cards: the onboarding steps, the update and changelog cards, the rate prompt.
@RunWith(RobolectricTestRunner::class)
class HomeCardsTest : LauncherDriver() {
    /**
     * Skips the clock row and keeps rows with two texts. The second text is the card's title.
     */
    private fun cards(activity: HomeActivity) = rows(activity).drop(1).filter { it.size == 2 }.map { it[1] } // under the clock

    @Test
    fun theCardsShowInTheirOrderAndADismissedOneStaysGoneAfterARestart() {
        val home = home(listOf("Camera"), "Camera", "Maps")
        val hideApps = context.getString(R.string.hide_apps_onboarding_title)
        val alphabet = context.getString(R.string.left_alphabet_onboarding_title)
        assertEquals(listOf("Update", hideApps, alphabet), cards(home)) // this build has expired: the update card leads
        click(home, hideApps)
        click(home, "Cancel")
        // Dismissing the hide-apps card sets the bit of value 8 in ONBOARDING_FLAGS. The mask
        // checks that bit alone, so other set bits do not matter.
        assertEquals(8L, LauncherApplication.getComponent(home).preferences.getLong("dralalio.launcher.key.ONBOARDING_FLAGS", 0) and 8L)
        assertEquals(listOf("Update", alphabet), cards(home))
        // The dismissal must come from the stored flags, not only from the old activity's state.
        val restarted = restart(home)
        assertEquals(listOf("Update", alphabet), cards(restarted))
        click(restarted, alphabet) // its sheet shows the scrollbar's handles and goes
        assertEquals(listOf("Update"), cards(restarted))
    }

    @Test
    fun theChangelogShowsOnceAfterAnUpgradeWithItsAnimation() {
        val home = home(listOf("Camera"), "Camera")
        LauncherApplication.getComponent(home).preferences.edit() // the version before this one, whose changelog was read up to 440
            .putInt("dralalio.launcher.key.VERSION_NAME", 445).putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 440).commit()
        val upgraded = restart(home)
        // On failure, the message lists the cards that did show.
        assertTrue(cards(upgraded).toString(), cards(upgraded).contains("Notifications"))
        click(upgraded, "Notifications")
        val animation = upgraded.window.decorView.findViewById<LottieAnimationView>(R.id.changelogAnimation)
        assertNotNull(animation.composition)
        click(upgraded, "Later")
        // "Later" stores a changelog code past the 440 written above, so the card stays gone after
        // a restart.
        assertEquals(453, LauncherApplication.getComponent(upgraded).preferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 0))
        assertFalse(cards(upgraded).contains("Notifications"))
        assertFalse(cards(restart(upgraded)).contains("Notifications"))
    }

    @Test
    fun theRatePromptRunsPlayReviewsFlowAtMostOnceAWeekAndTheDeclinedRateCardStaysRead() {
        withRemoteConfig(mapOf("show_rate_prompt" to "true")) {
            val home = withSearchOnHome(home(listOf("Camera"), "Camera"))
            val component = LauncherApplication.getComponent(home)
            component.saveManager.fetch()
            component.homeScreenManager.showRatePrompt()
            idle(home)
            val shown = component.preferences.getLong("dralalio.launcher.key.LAST_RATE_PROMPT_SHOWN_DATE", 0)
            assertTrue(shown > 0) // stored once Play's review flow was launched
            // A second call within the week must leave the stored date as it was.
            component.homeScreenManager.showRatePrompt()
            idle(home)
            assertEquals(shown, component.preferences.getLong("dralalio.launcher.key.LAST_RATE_PROMPT_SHOWN_DATE", 0))
            // The date moves back one hour (3,600,000 ms), still inside the week, so only the
            // forced command can move it forward again.
            component.preferences.edit().putLong("dralalio.launcher.key.LAST_RATE_PROMPT_SHOWN_DATE", shown - 3_600_000L).commit()
            type(home, "rate") // the typed command forces it within the week
            assertTrue(component.preferences.getLong("dralalio.launcher.key.LAST_RATE_PROMPT_SHOWN_DATE", 0) > shown - 3_600_000L)

            // Equal codes at 439 make this start an upgrade that shows the rate card. "Later" then
            // marks it read by storing 440.
            component.preferences.edit().putInt("dralalio.launcher.key.VERSION_NAME", 439).putInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 439).commit()
            val upgraded = restart(home)
            assertTrue(cards(upgraded).toString(), cards(upgraded).contains("Enjoying the launcher?"))
            click(upgraded, "Enjoying the launcher?")
            click(upgraded, "Later")
            assertEquals(440, LauncherApplication.getComponent(upgraded).preferences.getInt("dralalio.launcher.key.CHANGELOG_VERSION_CODE", 0))
            assertFalse(cards(restart(upgraded)).contains("Enjoying the launcher?"))
        }
    }
}
