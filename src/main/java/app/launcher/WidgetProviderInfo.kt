package app.launcher

import android.appwidget.AppWidgetProviderInfo
import dralalio.launcher.util.SdkVersionFlags

/** The widget may be configured again after it is placed (Android 9 and later). */
fun AppWidgetProviderInfo.isReconfigurable(): Boolean =
    SdkVersionFlags.isAtLeastPie && widgetFeatures and AppWidgetProviderInfo.WIDGET_FEATURE_RECONFIGURABLE != 0
