package dralalio.launcher

import android.os.Looper
import android.view.View
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.ui.LauncherDriver
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command (README): Robolectric, the host here, creates the Application that the
 * manifest names and brings the HOME activity to resumed; the texts on the screen are printed. A
 * few launchable apps are installed first (the host's part), and the stand-in weather server is
 * started. A first start shows the welcome sheet; its Continue is tapped, as a user would, and the
 * rows of the home list that follows are printed too. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner::class)
class StartLauncher : LauncherDriver() {
    @Test
    fun start() {
        // Installed before the activity is built, so the launcher's first read of the launchable
        // apps already finds all five.
        listOf("Calendar", "Camera", "Clock", "Maps", "Music").forEach { HostApps.install(it) }
        val weatherServer = weather.server.WeatherServer.start() // the stand-in weather server, on this machine
        // Set before HomeActivity is built, so the start already has the local server's address.
        System.setProperty("dralalio.launcher.weather.server", weatherServer.address)
        val activity = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val root = activity.window.decorView
        println("The screen shows:")
        show(root).forEach { println("  $it") }
        // Only a first start shows the welcome sheet; when the button is absent or hidden, only
        // the first screen is printed.
        activity.findViewById<View>(R.id.positive_button)?.takeIf { it.isShown }?.let {
            it.performClick()
            println("After Continue, the home list shows:")
            show(root).forEach { println("  $it") }
        }
        weatherServer.stop()
    }

    /** Lets the screen's animations run, lays the window out on a phone's size and gives its visible texts. */
    private fun show(root: View): List<String> {
        // Five seconds of main-looper time let posted work and animations finish before any text
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        // Exact specs of 1080 × 2160 give the window a phone's size; without measure and layout
        // the views keep zero size.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2160, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 2160)
        return texts(root)
    }
}
