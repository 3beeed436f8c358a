package app.launcher

import android.os.StrictMode

object BillingUtilsKt {
    /** The VM checks of the debug build: leaked resources and activities. */
    fun applyStrictPolicy(builder: StrictMode.VmPolicy.Builder) {
        builder.detectLeakedSqlLiteObjects()
            .detectLeakedClosableObjects()
            .detectActivityLeaks()
    }
}
