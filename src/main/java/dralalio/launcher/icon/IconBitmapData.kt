/*
 * Encodes the bitmap to PNG bytes and keeps its dominant color, or 0 when encoding yields null.
 */
package dralalio.launcher.icon

import android.graphics.Bitmap

import app.launcher.ColorExtractor

class IconBitmapData(bmp: Bitmap) {
	val data: ByteArray? = AdaptiveIconManager.bitmapToPng(bmp)
	val hash: Int = if (data == null) 0 else ColorExtractor.extractDominantColor(bmp)
}
