/*
 * Manages how launcher icons look: the icon size in pixels and its matching density bucket, the
 * adaptive icon mask shape, and the chosen icon pack, all read from SharedPreferences. The shape
 * path lives in companion atomics shared by every instance. The second init block seeds them from
 * the stored path string, and applyAdaptiveShape recomputes the path from the shape id, saves it
 * and launches a refresh coroutine when it changes. Icon packs are loaded on the first
 * resolveIconPack call and reloaded only after setIconPack clears the loading flag. Companion
 * helpers convert between drawables, bitmaps and PNG bytes.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Path
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.DisplayMetrics
import android.view.View
import androidx.core.content.edit
import app.launcher.BitmapIconDrawable
import app.launcher.ErrorReporter
import androidx.core.graphics.PathParser
import app.launcher.ReinitItemInfoTask
import app.launcher.UserCache
import dralalio.launcher.R
import dralalio.launcher.core.ServiceLocator
import dralalio.launcher.core.SystemStateTracker
import dralalio.launcher.dialog.SelectionDialog
import dralalio.launcher.util.SwitchCaseException
import kotlinx.coroutines.launch
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class AdaptiveIconManager(internal val context: Context,
                          private val prefs: SharedPreferences,
                          private val callbacks: UserCache) {

    init {
        context.packageManager
    }

    internal var iconPack: IconPack? = null
    /**
     * Once set, resolveIconPack returns the stored pack without loading again, even if that pack
     * is null. Only setIconPack resets it.
     */
    private val iconPackLoading = AtomicBoolean(false)

    /**
     * The icon groups of one pack. They are valid only while that pack's package matches the
     * stored preference.
     */
    private var cachedIcons: List<IconGroup>? = null

    /**
     * Properties are initialised in declaration order, so prefs is already available here. The
     * size and density are computed together so they stay consistent.
     */
    private var iconSizePx = getIconDimensionPx(iconSizeType)
    private var density = bucketFor(iconSizePx)

    /**
     * This is 0 when the system has no such resource, and getIconShapeFromResource checks for
     * that.
     */
    private val maskResId = Resources.getSystem().getIdentifier(
            "config_icon_mask", "string", "android")

    init {
        // If nothing has been saved yet, the stored path falls back to the same string used for
        // shape id 3, which is also iconShape's default. The string and its parsed Path are
        // therefore consistent from construction.
        val storedShapePath = prefs.getString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", null)
                ?: "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
        shapePathString.set(storedShapePath)
        shapePath.set(PathParser.createPathFromPathData(storedShapePath))
    }

    val iconPackPackage: String?
        get() = prefs.getString("dralalio.launcher.key.ICON_PACK_PACKAGE", null)

    val useRoundIcons: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.USE_ROUND_ICONS", false)
    val isRoundIcons get() = useRoundIcons

    val reshapeNonAdaptiveIcons: Boolean
        get() = prefs.getBoolean("dralalio.launcher.key.RESHAPE_NON_ADAPTIVE_ICONS", true)


    val shapeLabelRes: Int
        get() = getShapeLabelRes(iconShape)


    private val iconSizeType: Int
        get() = prefs.getInt("dralalio.launcher.key.ICON_SIZE_TYPE", defaultIconSize)

    val defaultIconSize: Int
        get() = context.resources.getInteger(2131427334)

    @get:IconShape
    internal val iconShape: Int
        get() = prefs.getInt("dralalio.launcher.key.ICON_SHAPE", 3)


    val currentDensity: Int
        get() = density


    /**
     * Returns null when the preference now names a different package than the source, so a stale
     * list from a previous pack is never handed out.
     */
    fun getCachedIcons(source: IconPack): List<IconGroup>? = cachedIcons.takeIf { iconPackPackage == source.getPackageName() }

    /**
     * Writes for a pack that is no longer selected are dropped silently.
     */
    fun setCachedIcons(source: IconPack, iconGroups: List<IconGroup>?) {
        if (iconPackPackage == source.getPackageName()) {
            cachedIcons = iconGroups
        }
    }


    /**
     * Only size types -1 through 6 are accepted. Any other value throws SwitchCaseException
     * instead of falling back to a default size.
     */
    fun getIconDimensionPx(sizeType: Int): Int {
        val resource = when (sizeType) {
            -1 -> 2131165266
            0 -> 2131165267
            1 -> 2131165268
            2 -> 2131165269
            3 -> 2131165270
            4 -> 2131165271
            5 -> 2131165272
            6 -> 2131165273
            else -> throw SwitchCaseException(sizeType)
        }
        return context.resources.getDimensionPixelSize(resource)
    }

    // Falls back to a circle when the system defines no icon mask
    private fun getIconShapeFromResource(context: Context) = maskResId.takeUnless { it == 0 }?.let { context.resources.getString(it) }
            ?: "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"

    /**
     * Only shape 1 depends on the system. The other ids map to constant path strings.
     */
    private fun getIconShapeFromPreferences(): String {
        return when (iconShape) {
            1 -> getIconShapeFromResource(context)
            2 -> "M50 0A50 50,0,1,1,50 100A50 50,0,1,1,50 0"
            3 -> "M50,0 C10,0 0,10 0,50 0,90 10,100 50,100 90,100 100,90 100,50 100,10 90,0 50,0 Z"
            4 -> "M50,0L80,0 A20,20,0,0 1 100,20 L100,80 A20,20,0,0 1 80,100 L20,100 A20,20,0,0 1 0,80 L 0,20 A20,20,0,0 1 20,0z"
            else -> throw SwitchCaseException(iconShape)
        }
    }

    /**
     * The new path is compared with the one last applied, not with the saved preference, so an
     * unchanged shape does nothing unless forceUpdate is true. Both atomics are updated before the
     * coroutine is launched.
     */
    fun applyAdaptiveShape(locator: ServiceLocator, forceUpdate: Boolean = false) {
        val oldShapePath = shapePathString.get()
        val newShapePath = getIconShapeFromPreferences()

        if (oldShapePath != newShapePath || forceUpdate) {
            SystemStateTracker.recordUpdateTime(locator)

            prefs.edit {
                putString("dralalio.launcher.key.ADAPTIVE_ICON_SHAPE_PATH", newShapePath)
            }
            shapePathString.set(newShapePath)
            shapePath.set(PathParser.createPathFromPathData(newShapePath))

            val message = "adaptive icon shape changed: $oldShapePath -> $newShapePath"

            locator.launch(block = RefreshIconShapeCoroutine(locator))
        }
    }

    internal fun getShapeLabelRes(@IconShape shapeId: Int) = when (shapeId) {
        1 -> R.string.icon_shape_default
        2 -> R.string.icon_shape_circle
        3 -> R.string.icon_shape_quadrilaterals
        4 -> R.string.icon_shape_round_rectangle
        else -> throw SwitchCaseException(shapeId)
    }

    /**
     * This changes the view's existing layout params in place, so the view must already have them.
     * Assigning them back makes the view request a new layout.
     */
    fun setViewSize(imageView: View, iconSizePx: Int = this.iconSizePx) {
        val layoutParams = imageView.layoutParams
        layoutParams.height = iconSizePx
        layoutParams.width = iconSizePx
        imageView.layoutParams = layoutParams
    }

    /**
     * This does not write the size type to prefs, so a new instance still reads the stored value.
     * Factories created earlier keep the size and density they were given.
     */
    fun setIconSizeType(id: Int) {
        iconSizePx = getIconDimensionPx(id)
        density = bucketFor(iconSizePx)
    }

    /**
     * Example: an icon size of 120 px gives 120 × 0.9167 = 110.004, which is truncated to 110 px.
     */
    fun setScaledViewSize(imageView: View) = setViewSize(imageView, (iconSizePx * 0.9167).toInt())


    /**
     * A null package means no pack. The "~dots~" value is handled locally, and any exception while
     * loading a named pack also gives null.
     */
    fun loadIconPack(packageName: String?): IconPack? {
        if (packageName == null) {
            return null
        }
        return when (packageName) {
            "~dots~" -> DotsIconPack(context)
            else -> try {
                IconPackChooser.loadIconPack(context, packageName)
            } catch (e: Exception) {
                null
            }
        }
    }

    @Synchronized
    fun resolveIconPack(): IconPack? {
        if (iconPackLoading.getAndSet(true)) {
            return iconPack
        }
        iconPack = loadIconPack(iconPackPackage)
        return iconPack
    }

    /**
     * The loading flag is cleared first so the next resolveIconPack call loads the newly saved
     * package. With a null info, putString(null) removes both keys, so no pack is loaded.
     */
    fun setIconPack(locator: ServiceLocator, info: IconPackInfo?) {
        iconPackLoading.set(false)
        prefs.edit {
            putString("dralalio.launcher.key.ICON_PACK_PACKAGE", info?.packageName)
            putString("dralalio.launcher.key.ICON_PACK_LABEL", info?.label)
        }
        clearFilteredIcons()
        ReinitItemInfoTask(locator, ReinitItemInfoTask.ReinitType.APP_ICONS_WITHOUT_LAUNCHER_ICON)
    }

    private fun clearFilteredIcons() {
        cachedIcons = null
    }

    /**
     * The current density and pixel size are passed as values, so this is a snapshot taken at
     * creation time.
     */
    fun createIconAdapter() = IconBitmapFactory(context, this, callbacks, density, iconSizePx)

    fun getBitmapFactory() = createIconAdapter()

    fun showIconDialog(locator: ServiceLocator) {
        locator.dialogManager.showDialog(SelectionDialog(locator, IconShapeDialogBuilder(this, locator)))
    }

    /**
     * Only shape 1 reads its path from a system resource. Re-applying any other shape would find
     * the same string and change nothing.
     */
    fun refreshIconShape(locator: ServiceLocator) {
        if (iconShape == 1) {
            applyAdaptiveShape(locator)
        }
    }

    companion object {
        /**
         * These belong to the companion, so every manager instance and all static callers share
         * one current shape.
         */
        val shapePathString = AtomicReference<String>()
        private val shapePath = AtomicReference<Path>()

        fun bitmapToPng(bitmap: Bitmap): ByteArray? =
                try {
                    // The buffer starts at four bytes per pixel, the size of uncompressed ARGB. It
                    // grows if PNG output turns out larger.
                    val byteArrayOutputStream = ByteArrayOutputStream(bitmap.width * bitmap.height * 4)
                    // PNG is lossless, so the quality argument of 100 has no effect.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)
                    byteArrayOutputStream.flush()
                    // Closing a ByteArrayOutputStream does nothing, so toByteArray still returns
                    // the written data.
                    byteArrayOutputStream.close()
                    byteArrayOutputStream.toByteArray()
                } catch (e: IOException) {
                    ErrorReporter.record(e, "Could not write bitmap")
                    null
                }

        /**
         * A null array gives null. BitmapFactory returns null for data it cannot decode, which
         * also skips the wrapping and gives null.
         */
        fun decodeBitmapDrawable(byteArray: ByteArray?) = byteArray?.let {
            try {
                BitmapFactory.decodeByteArray(byteArray, 0, byteArray.size, null)
            } catch (e: Exception) {
                null
            }
        }?.let { BitmapIconDrawable(it) }

        // Picks the lowest density whose 48dp icon still covers the given pixel size
        fun bucketFor(dimen: Int): Int {
            val dpiList = intArrayOf(
                    DisplayMetrics.DENSITY_LOW,
                    DisplayMetrics.DENSITY_MEDIUM,
                    DisplayMetrics.DENSITY_TV,
                    DisplayMetrics.DENSITY_HIGH,
                    DisplayMetrics.DENSITY_XHIGH,
                    DisplayMetrics.DENSITY_XXHIGH,
                    DisplayMetrics.DENSITY_XXXHIGH
            )
            var density = DisplayMetrics.DENSITY_XXXHIGH
            // The loop runs from the highest density to the lowest and overwrites the result on
            // every match, so the last match, the lowest density that fits, wins. Example: for 100
            // px, 640 gives 192 and 480 gives 144, both ≥ 100, while 320 gives 96, so 480 is
            // returned. Above 192 px nothing fits, and the result stays XXXHIGH.
            for (i in dpiList.indices.reversed()) {
                val d = dpiList[i] * 48.0f / DisplayMetrics.DENSITY_DEFAULT
                if (d >= dimen) {
                    density = dpiList[i]
                }
            }
            return density
        }

        fun drawableToBitmap(drawable: Drawable?): Bitmap? {
            if (drawable == null) {
                return null
            }
            // Bitmap-backed drawables return their own bitmap rather than a copy.
            if (drawable is BitmapIconDrawable) {
                return drawable.bitmap
            }
            if (drawable is BitmapDrawable && drawable.bitmap != null) {
                return drawable.bitmap
            }
            // Drawables with no intrinsic size, which report -1, are drawn onto a 1×1 bitmap so
            // createBitmap never gets a zero or negative size.
            val bitmap = if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) {
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
            } else {
                Bitmap.createBitmap(drawable.intrinsicWidth, drawable.intrinsicHeight, Bitmap.Config.ARGB_8888)
            }
            if (bitmap != null) {
                val canvas = Canvas(bitmap)
                drawable.setBounds(0, 0, canvas.width, canvas.height)
                drawable.draw(canvas)
            }
            return bitmap
        }

        /**
         * This returns the single shared Path instance.
         */
        fun currentShapePath(): Path = shapePath.get()

        /**
         * This parses a new Path on each call, so the caller can change it without affecting the
         * shared instance.
         */
        fun buildShapePath(): Path = PathParser.createPathFromPathData(shapePathString.get())
    }

}
