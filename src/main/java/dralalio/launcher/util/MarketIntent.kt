package dralalio.launcher.util

import android.content.Context
import android.content.Intent
import android.net.Uri

/** The Play Store page of [packageName]. */
fun marketIntent(context: Context, packageName: String): Intent =
    Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")).setPackage("com.android.vending")
