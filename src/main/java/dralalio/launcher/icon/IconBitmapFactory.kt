/*
 * Turns launcher, shortcut and manifest icon drawables into square bitmaps of the app_icon_size
 * dimension, with optional scaling, shadow and a badge for other user profiles. getLauncherIcon
 * picks a drawable from the preferred source, the general icon pack, the manifest or the system,
 * then getIconData sends it through applyBadge, createIconBitmap and drawIconToBitmap and wraps
 * the result in IconBitmapData. Every draw reuses one shared Canvas: it is attached to a fresh
 * bitmap, drawn on, then detached, and createIconBitmap is synchronized around that use.
 */
package dralalio.launcher.icon

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.LauncherActivityInfo
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PaintFlagsDrawFilter
import android.graphics.drawable.AdaptiveIconDrawable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.PaintDrawable
import android.os.UserHandle

import app.launcher.AdaptiveIconWrapper
import androidx.core.graphics.drawable.toBitmap
import app.launcher.BitmapIconDrawable
import androidx.core.content.ContextCompat
import app.launcher.ErrorReporter
import app.launcher.FixedIconDrawable
import app.launcher.HiddenItem
import app.launcher.ScaledDrawable
import app.launcher.UserCache

import dralalio.launcher.R
import dralalio.launcher.util.SdkVersionFlags

import java.io.IOException

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

/**
 * iconDensity is the density used for manifest and system icon lookups.
 */
class IconBitmapFactory(private val context: Context, private val iconPack: AdaptiveIconManager,
						private val profileHelper: UserCache,
						private val iconDensity: Int, showIconShadow: Int) {

	private val iconSize: Int = context.resources.getDimensionPixelSize(R.dimen.app_icon_size)
	/**
	 * Shared by all drawing calls, which is why createIconBitmap is synchronized.
	 */
	private val canvas: Canvas = Canvas()

	private val packageManager: PackageManager = context.packageManager
	private val scaleCalculator: IconScaleCalculator = IconScaleCalculator.create(iconSize)

	init {
		// Clears dithering and turns on bitmap filtering for everything this canvas draws.
		canvas.drawFilter = PaintFlagsDrawFilter(Paint.DITHER_FLAG, Paint.FILTER_BITMAP_FLAG)
	}

	/**
	 * Reads the package's compiled manifest and returns the drawable named by roundIcon; any
	 * failure along the way ends in null.
	 */
	private fun findManifestIcon(name: ComponentName): Drawable? {
		val attrs: HashMap<String?, String?> = HashMap()
		try {
			val res = packageManager.getResourcesForApplication(name.packageName)
			val parser = res.assets.openXmlResourceParser("AndroidManifest.xml")
			var eventType: Int = parser.next()
			var ids: String? = null
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG) {
					val tag: String? = parser.name
					val len: Int = parser.attributeCount
					var idx: Int = 0
					while (idx < len) {
						attrs[parser.getAttributeName(idx)] = parser.getAttributeValue(idx)
						idx++
					}
					// The application's roundIcon is kept as a fallback, while a matching activity
					// or alias replaces it and stops the scan.
					if (attrs.containsKey("icon")) {
						if (tag == "application") {
							ids = attrs["roundIcon"]
						} else if (tag == "activity" || tag == "activity-alias") {
							if (attrs.containsKey("name") && attrs["name"] == name.className) {
								ids = attrs["roundIcon"]
								break
							}
						}
					}
					// Attributes are collected per tag, so they are cleared before the next one.
					attrs.clear()
				}
				eventType = parser.next()
			}
			parser.close()

			if (ids != null) {
				// The reference has the form "@<id>"
				val resId = ids.substring(1).toInt()
				// The decimal id follows the '@', so "@123" gives 123.
				return res.getDrawableForDensity(resId, iconDensity, null)
			}
		} catch (_: PackageManager.NameNotFoundException) {
		} catch (_: Resources.NotFoundException) {
		} catch (_: IOException) {
		} catch (_: XmlPullParserException) {
		} catch (_: NumberFormatException) {
			// Manifest icon link broken
		} catch (_: IndexOutOfBoundsException) {
			// Manifest icon link broken
		}
		return null
	}

	private fun applyBadge(icon: Drawable, userHandle: UserHandle?, withShadow: Boolean,
						   addShape: Boolean): Bitmap {
		// addShape becomes createIconBitmap's background flag, which turns on scaling, while
		// withShadow passes through unchanged.
		var bitmap: Bitmap = createIconBitmap(icon, addShape, withShadow)
		if (userHandle != null) {
			// Own profile icons get no badge
			val user: UserHandle? = if (profileHelper.isMyUser(userHandle)) null else userHandle
			user?.let {
				// The system adds the profile badge, and toBitmap renders the badged drawable at
				// its intrinsic size.
				val badged: Drawable = packageManager.getUserBadgedIcon(BitmapDrawable(context.resources, bitmap), it)
				bitmap = badged.toBitmap()
			}
		}
		return bitmap
	}

	@Synchronized
	private fun createIconBitmap(icon: Drawable, background: Boolean, withShadow: Boolean): Bitmap {
		// Below Oreo, withShadow is ignored.
		return if (SdkVersionFlags.isAtLeastOreo) {
			prepareIconBitmap(icon, background, withShadow)
		} else {
			drawIconToBitmap(icon, background)
		}
	}

	private fun prepareIconBitmap(icon: Drawable, background: Boolean, withShadow: Boolean): Bitmap {
		return when {
			// Rewrapping lets drawIconToBitmap's shadow step handle adaptive icons like the other
			// wrapper types.
			icon is AdaptiveIconDrawable -> {
				val wrapped = AdaptiveIconWrapper(icon.background, icon.foreground)
				drawIconToBitmap(wrapped, background)
			}
			// These types are drawn as given, whatever withShadow says.
			icon is FixedIconDrawable || icon is AdaptiveIconWrapper -> {
				drawIconToBitmap(icon, background)
			}
			withShadow -> {
				val scale: Float = if (background) scaleCalculator.getScale(icon) else 1f
				val wrapped = ScaledDrawable(context, icon,
					size = ContextCompat.getColor(context, R.color.foreground_primary),
					scale = scale * 0.7878788f)
				drawIconToBitmap(wrapped, background)
			}
			else -> drawIconToBitmap(icon, background)
		}
	}

	private fun drawIconToBitmap(icon: Drawable, background: Boolean): Bitmap {
		val intrinsicHeight: Float = icon.intrinsicHeight.toFloat()
		// ratio is width over height, and 1 when the height is zero or unknown.
		val ratio: Float = if (intrinsicHeight > 0f) icon.intrinsicWidth / intrinsicHeight else 1f
		var targetWidth: Int = iconSize
		if (ratio < 1) {
			targetWidth = (targetWidth * ratio).toInt()
		}
		var targetHeight: Int = iconSize
		if (ratio > 1) {
			targetHeight = (targetHeight / ratio).toInt()
		}
		// targetWidth and targetHeight only size a PaintDrawable, for example 48×24 in a 96-pixel
		// icon gives ratio 2 and 96×48.
		if (icon is PaintDrawable) {
			icon.intrinsicWidth = targetWidth
			icon.intrinsicHeight = targetHeight
		} else if (icon is BitmapDrawable) {
			// Ensure the bitmap has a density.
			val bitmap: Bitmap? = icon.bitmap
			if (bitmap != null && bitmap.density == Bitmap.DENSITY_NONE) {
				icon.setTargetDensity(context.resources.displayMetrics)
			}
		}

		val bitmap: Bitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ARGB_8888)
		canvas.setBitmap(bitmap)
		// Scaling is applied around the bitmap's centre, so the icon shrinks or grows in place.
		val scale: Float = if (background) scaleCalculator.getScale(icon) else 1f
		val middleX: Float = (iconSize / 2).toFloat()
		val middleY: Float = middleX
		canvas.scale(scale, scale, middleX, middleY)
		val sourceWidth: Int = canvas.width
		val sourceHeight: Int = canvas.height

		// Non-square icons are fitted inside the square and centred: for a 96-pixel canvas and
		// ratio 2, the adjusted height is 48, top is 24 and bottom is 72.
		if (ratio == 1f) {
			icon.setBounds(0, 0, sourceWidth, sourceHeight)
		} else if (ratio > 1) {
			// wide icon
			val adjustedHeight: Float = sourceHeight / ratio
			val top: Int = ((sourceHeight - adjustedHeight) / 2).toInt()
			val bottom: Int = adjustedHeight.toInt() + top
			icon.setBounds(0, top, sourceWidth, bottom)
		} else if (ratio < 1) {
			// tall icon
			val adjustedWidth: Float = sourceWidth * ratio
			val left: Int = ((sourceWidth - adjustedWidth) / 2).toInt()
			val right: Int = adjustedWidth.toInt() + left
			icon.setBounds(left, 0, right, sourceHeight)
		}

		icon.draw(canvas)
		// Detaching keeps the shared canvas from holding the result between calls.
		canvas.setBitmap(null)
		if (icon is AdaptiveIconWrapper || icon is FixedIconDrawable) {
			canvas.setBitmap(bitmap)
			// drawShadow gets a bitmap made from the drawn icon while the canvas targets the
			// original again.
			val cropped: Bitmap = Bitmap.createBitmap(bitmap)
			iconEncoder.drawShadow(cropped, canvas)
			canvas.setBitmap(null)
		}

		return bitmap
	}

	fun getIconData(icon: Drawable, userHandle: UserHandle?, background: Boolean,
					addShape: Boolean = true): IconBitmapData {
		// background arrives in applyBadge as withShadow, and addShape as its scaling flag.
		val bitmap = applyBadge(icon, userHandle, background, addShape)
		return IconBitmapData(bitmap)
	}

	/**
	 * This method uses [android.content.pm.LauncherActivityInfo] to retrieve icon drawable from system.
	 *
	 * @param iconPack will try to use if provided, otherwise system default
	 */
	fun getLauncherIcon(info: LauncherActivityInfo, session: HiddenItem, iconPack: IconPack?,
						preferIconPack: IconSource2?, background: Boolean,
						addShape: Boolean = true): IconBitmapData? {
		val packageIconSource: Boolean = preferIconPack is PackageIconSource
		// When a package pack is preferred, or a DotsIconPack is used with no preference, the
		// dominant color of the plain icon is stored in session.iconHash. The nested call passes
		// no packs, so it does not take this branch again.
		if (packageIconSource || preferIconPack == null && iconPack is DotsIconPack) {
			// Store the dominant color of the plain icon
			val icon: IconBitmapData? = getLauncherIcon(info, session, null, null, background)
			val extractColor: Int? = icon?.hash
			if (extractColor != null) session.iconHash = extractColor
		}

		val packageIconPack: Drawable? =
			if (preferIconPack is PackageIconSource) {
				this.iconPack
					.loadIconPack(preferIconPack.getPackageName())
					?.getIcon(info, session)
			} else if (preferIconPack is IconEntry) {
				preferIconPack.icon
			} else {
				null
			}

		var icon: Drawable? = packageIconPack
		var extractPalette: Boolean

		if (icon == null) {
			// Set when the icon pack has no icon for this app
			var missingInPack: Boolean = false
			// NoIconPack disables the general pack as well.
			if (iconPack != null && preferIconPack !is NoIconPack) {
				icon = iconPack.getIcon(info, session)
				missingInPack = icon == null
			}

			// The manifest lookup is used only below Oreo and only when background is set.
			if (!SdkVersionFlags.isAtLeastOreo && icon == null && background) {
				icon = findManifestIcon(info.componentName)
			}

			if (icon == null) {
				try {
					icon = info.getIcon(iconDensity)
				} catch (err: Resources.NotFoundException) {
					// If the system icon is missing, icon stays null and the method returns null
					// below.
					ErrorReporter.recordException(err)
				}
			}

			if (iconPack != null) {
				// If the pack supplied the icon, or nothing was found, extractPalette is true only
				// for NoIconPack. If the pack lacks the icon, its composer tries to restyle the
				// system icon, and extractPalette stays true only when that fails.
				if (!missingInPack || icon == null) {
					extractPalette = preferIconPack is NoIconPack
				} else {
					val scaled: Drawable? = iconPack.composer(iconSize).compose(context, icon)
					if (scaled != null) {
						icon = scaled
						extractPalette = false
					} else {
						extractPalette = true
					}
				}
			} else {
				extractPalette = true
			}

			if (icon == null) return null
		} else {
			extractPalette = false
		}

		// extractPalette && addShape becomes withShadow, so it chooses the ScaledDrawable path for
		// drawables that are not adaptive, fixed or wrapped. The final true turns on
		// scaleCalculator scaling.
		return icon?.let { getIconData(it, info.user, extractPalette && addShape, true) }
	}

	fun getShortcutIcon(shortcutIconResource: Intent.ShortcutIconResource,
						iconDpi: Int): Drawable? {
		var drawable: Drawable? = null

		try {
			val resources: Resources? = packageManager.getResourcesForApplication(shortcutIconResource.packageName)

			if (resources != null) {
				// With no default type or package, resourceName must be a full "package:type/name"
				// reference.
				val id: Int = resources.getIdentifier(shortcutIconResource.resourceName, null, null)

				drawable = resources.getDrawableForDensity(id, iconDpi, null)
			}
		} catch (e: Exception) {
			// Missing package or resource: no icon
		}

		return drawable
	}

	fun badgeDrawable(icon: Drawable?, userHandle: UserHandle?, withShadow: Boolean = true): Drawable? {
		if (icon == null) return null
		// Scaling is turned on here, and the default withShadow is true.
		val bitmap: Bitmap = applyBadge(icon, userHandle, withShadow, true)
		return BitmapIconDrawable(bitmap)
	}

	/**
	 * Initialized during construction, so it is ready before any drawing method runs.
	 */
	private val iconEncoder: ShadowRenderer = ShadowRenderer(iconSize)
}
