/*
 * Application subclass whose companion owns the process-wide LauncherComponent. onCreate sets up
 * debug logging and strict mode, then creates a BootManager through init. The first getComponent
 * call turns that BootManager into the component and drops it. onTerminate clears the shared state
 * so init can run again.
 */
package dralalio.launcher.core

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE
import android.os.StrictMode
import app.launcher.BillingUtilsKt
import timber.log.Timber

class LauncherApplication : Application() {
    companion object {
        private var debuggable = false
        private var initialized = false
        private var appHolder: BootManager? = null
        @Volatile
        private var appComponent: LauncherComponent? = null

        fun isInitialized(): Boolean {
            return debuggable
        }

        /**
         * Runs at most once until onTerminate resets initialized, because later calls return
         * early. require fails if a BootManager already exists while initialized is false.
         */
        @Synchronized
        fun init(context: Context) {
            if (initialized) return
            require(appHolder == null)
            appHolder = BootManager(context)
            initialized = true
        }

        /**
         * Double-checked lookup: the volatile read skips the lock once the component exists. The
         * recheck inside the lock stops two threads from both finishing the BootManager.
         */
        fun getComponent(context: Context): LauncherComponent {
            val component = appComponent
            if (component != null) return component
            synchronized(this) {
                val existing = appComponent
                if (existing != null) {
                    return existing
                } else {
                    // init does nothing if onCreate already ran; otherwise it creates the
                    // BootManager here.
                    init(context)
                    val g = appHolder!!
                        .finishOnMainThread()
                    appComponent = g
                    // Clearing the holder lets the BootManager be released once it has produced
                    // the component.
                    appHolder = null
                    return g
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        initDebugMode()
        init(this)
    }

    override fun onTerminate() {
        super.onTerminate()
        appComponent?.onDone()
        appComponent = null
        appHolder = null
        initialized = false
    }

    private fun initDebugMode() {
        debuggable = applicationInfo.flags == FLAG_DEBUGGABLE or applicationInfo.flags
        if (debuggable) {
            Timber.plant(Timber.DebugTree())
            enableStrictMode()
        }
    }

    private fun enableStrictMode() {
        // Disk reads and writes are allowed; other thread-policy violations are logged and shown
        // as a dialog.
        StrictMode.setThreadPolicy(
            StrictMode.ThreadPolicy.Builder().detectAll().permitDiskReads().permitDiskWrites().penaltyLog()
                .penaltyDialog().build()
        )
        val armour = StrictMode.VmPolicy.Builder()
        BillingUtilsKt.applyStrictPolicy(armour)
        StrictMode.setVmPolicy(armour.penaltyLog().build())
    }
}
