/*
 * Builds a themed icon by stacking an icon pack's layers around an app's own drawable on a square
 * bitmap. The constructor resolves the two layer drawables and the mask once, by resource name in
 * the pack's package, so compose only draws: the base layer, then the app drawable shrunk by the
 * pack's scale and cut by the mask, then the other layer on top.
 */
package dralalio.launcher.icon

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import app.launcher.BitmapIconDrawable

/**
 * Composes an icon from the icon pack's back layer, mask and front layer.
 */
class IconComposer(private val provider: IconPack, size: Int) {
    private val width = size
    private val height = size
    private val density = provider.scale
    /**
     * With size 100 and a scale of 0.8, the scaled side is 80 and each offset is (100 − 80) / 2 =
     * 10, so the app drawable fills 10..90, centred.
     */
    private val scaledWidth = size * density
    private val scaledHeight = density * size
    private val offsetX = (size - scaledWidth) / 2
    private val offsetY = (size - scaledHeight) / 2
    private val resources = provider.resources!!

    private val baseDrawable: Drawable?
    private val bottomDrawable: Drawable?
    private val cutoutBitmap: Bitmap?
    private val isEmpty: Boolean

    init {
        baseDrawable = provider.getIconPrefix()?.let { loadDrawable(it)?.apply { setBounds(0, 0, width, width) } }
        bottomDrawable = provider.getIconTheme()?.let { loadDrawable(it)?.apply { setBounds(0, 0, width, width) } }
        cutoutBitmap = provider.iconExtension?.let { BitmapFactory.decodeResource(resources, getDrawableResId(it)) }
        // A layer that is absent or fails to load stays null and is skipped when drawing; compose
        // returns null only when all three are null.
        isEmpty = baseDrawable == null && cutoutBitmap == null && bottomDrawable == null
    }

    private fun drawMasked(context: Context, drawable: Drawable, width: Int, height: Int): Drawable {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas()
        canvas.setBitmap(bitmap)
        drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetX).toInt())
        drawable.draw(canvas)
        cutoutBitmap?.let {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // DST_OUT erases the icon already drawn wherever the mask is opaque, keeping it only
            // under the mask's transparent parts.
            paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
            // The mask is stretched to the full bitmap without filtering, whatever its own size.
            val cutout = Bitmap.createScaledBitmap(it, width, height, false)
            canvas.drawBitmap(cutout, 0f, 0f, paint)
        }
        return BitmapDrawable(context.resources, bitmap)
    }

    private fun loadDrawable(name: String): Drawable? = try {
        ResourcesCompat.getDrawable(resources, getDrawableResId(name), null)
    } catch(e: Resources.NotFoundException) {
        null
    }

    /**
     * getIdentifier returns 0 for an unknown name, so the lookup in loadDrawable throws
     * NotFoundException and yields null.
     */
    private fun getDrawableResId(name: String): Int =
        resources.getIdentifier(name, "drawable", provider.getPackageName())

    fun compose(context: Context, drawable: Drawable): Drawable? {
        // Don't process if every layer is null
        if(isEmpty)
            return null

        val bitmap = try {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        } catch(e: OutOfMemoryError) {
            return null
        }
        val canvas = Canvas(bitmap)

        // Draw base icon
        baseDrawable?.draw(canvas)

        // Draw custom icon and clip with mask
        drawable.setBounds(offsetX.toInt(), offsetY.toInt(), (scaledWidth + offsetX).toInt(), (scaledHeight + offsetX).toInt())
        val adaptiveDrawable = drawMasked(context, drawable, width, height).apply { setBounds(0, 0, width, height) }
        adaptiveDrawable.draw(canvas)

        // Drawn last, so this layer covers both the base and the masked app icon.
        bottomDrawable?.draw(canvas)
        return BitmapIconDrawable(bitmap)
    }
}
