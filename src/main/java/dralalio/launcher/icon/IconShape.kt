package dralalio.launcher.icon

import androidx.annotation.IntDef

/** The icon shapes that the shape setting offers (AdaptiveIconManager.iconShape). */
@IntDef(1, 2, 3, 4)
@Retention(AnnotationRetention.SOURCE)
annotation class IconShape
