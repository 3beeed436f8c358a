package dralalio.launcher.sesame

import androidx.core.content.ContextCompat
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.net.Uri
import android.provider.MediaStore

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import androidx.core.graphics.drawable.DrawableCompat

import app.launcher.ColorExtractor
import app.launcher.ContrastColors
import app.launcher.LetterBadgeDrawable
import app.launcher.PaddedDrawable
import app.launcher.ScaledDrawable
import app.launcher.TextSearchUtils

import dralalio.launcher.core.CoreComponent
import dralalio.launcher.util.SwitchCaseException

// Resolves icon URIs ("content" and "android.resource") and action types into
// drawables, tinted with the stored or the default accent color.
object IconResolver {

    // Looks up a "<type>/<name>" resource path in the URI's package, then in the
    // system package.
    private fun resolveResourceId(context: Context, uri: Uri): Int {
        val parts = uri.pathSegments
        val authority = uri.authority
        // Callers pass exactly two path segments, "<type>/<name>", so both indexes exist.
        val pathType = parts[0]
        val name = parts[1]
        // getIdentifier returns 0 when the name is not found in the authority's package, which
        // triggers the system fallback below.
        var id = context.resources.getIdentifier(
            name,
            pathType,
            authority
        )
        if (id == 0) {
            // Fall back to the system resources (android.R.x).
            id = Resources.getSystem().getIdentifier(name, pathType, "android")
        }
        // The IllegalArgumentException thrown here is caught in loadUriDrawable, so an unknown
        // resource ends as null rather than a crash.
        require(id != 0) {
            "Failed to find resource id for: $uri"
        }
        return id
    }

    // Stored accent color for [color]; a stored 0 counts as absent.
    private fun resolveAccentColor(component: CoreComponent, color: String?): Int? {
        if (color == null) return null
        // An unparseable string becomes null, so the default accent is used. "#00000000" parses to
        // 0 and is also dropped, while "#000000" parses to 0xFF000000 and is kept.
        val parsed = runCatching { Color.parseColor(color) }.getOrNull()
        return if (parsed == (0 as Int?)) null else parsed
    }

    // Loads the drawable named by an "android.resource://<package>/..." URI from
    // that package. A null authority gives null.
    private fun loadResourceDrawable(context: Context, uri: Uri): Drawable? {
        val authority = uri.authority ?: return null
        // The own package needs no createPackageContext call.
        val resolvedContext: Context = if (authority == context.packageName) {
            context
        } else {
            try {
                context.createPackageContext(authority, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                // Authorities matching the own package name keep the own context.
                if (!TextSearchUtils.matchesPackage(authority, context.packageName)) {
                    throw IllegalArgumentException(
                        "Failed to obtain context or unrecognized Uri format for: $uri",
                        e
                    )
                }
                context
            }
        }
        val result = resolveResourceOrId(
            resolvedContext,
            uri
        )
        // Resolving through resolvedContext makes the id refer to that package's resources, not
        // this app's.
        return ContextCompat.getDrawable(resolvedContext, result)
    }

    // One path segment is a numeric resource id, two are a resource type and name;
    // anything else is rejected.
    private fun resolveResourceOrId(context: Context, uri: Uri): Int {
        val segmentCount = uri.pathSegments.size
        val resId = when {
            segmentCount == 1 -> parseNumericId(uri)
            segmentCount == 2 -> resolveResourceId(context, uri)
            else -> throw IllegalArgumentException(
                "Unrecognized Uri format: $uri"
            )
        }
        return resId
    }

    // Parses the single path segment as a numeric resource id.
    private fun parseNumericId(uri: Uri): Int {
        val segment = uri.pathSegments[0]
        val id = try {
            // Non-digit text or a value beyond Int range throws; it is rethrown as
            // IllegalArgumentException so callers handle one exception type.
            segment.toInt()
        } catch (e: NumberFormatException) {
            throw IllegalArgumentException(
                "Unrecognized Uri format: $uri",
                e
            )
        }
        return id
    }

    // Tints a mutable copy of [drawable] with the accent color, adjusted for
    // contrast against the background color.
    fun tintDrawable(component: CoreComponent, drawable: Drawable, color: String?): Drawable {
        val context = component.context
        // Without mutate, tinting would also change other drawables sharing the same loaded state.
        val mutated = DrawableCompat.wrap(drawable).mutate()
        val accent = resolveAccentColor(
            component,
            color
        ) ?: ContextCompat.getColor(context, 2131099900)
        val scrimColor = ContextCompat.getColor(context, 2131099899)
        val contrastSafeAccent = ColorExtractor
            .ensureContrast(accent, scrimColor, true, 2.0)
        return ScaledDrawable(context, mutated, contrastSafeAccent, scrimColor)
    }

    /**
     * Only "sms", "call" and "email" are accepted; any other type throws SwitchCaseException.
     */
    fun createActionIcon(component: CoreComponent, type: String, color: String?): Drawable {
        val context = component.context
        val iconRes = when (type) {
            "sms" -> 2131230896
            "call" -> 2131230959
            "email" -> 2131230939
            else -> throw SwitchCaseException(type)
        }
        val drawable = ContextCompat.getDrawable(context, iconRes)
        return tintDrawable(component, drawable!!, color)
    }

    // Photo from [photoUri] if it loads, else a letter badge for the first
    // character of [name], else the generic contact icon.
    fun createContactDrawable(component: CoreComponent, photoUri: Uri?, name: CharSequence, color: String?): Drawable {
        val context = component.context

        ContextCompat.getColor(context, 2131099899)
        // A photo that fails to load falls through to the letter badge instead of failing the
        // whole call.
        val uriDrawable = photoUri?.let { loadUriDrawable(component, it, color) }
        if (uriDrawable != null) return uriDrawable

        val initial = TextSearchUtils.firstLetter(name)
        if (initial != null) {
            // Stored accent color, or the default accent when none is stored.
            val stored = resolveAccentColor(component, color)
            val accentBg = stored ?: ContextCompat.getColor(
                context,
                2131099900
            )
            // The letter color is derived from the badge background so the initial stays readable
            // on any accent.
            val onBg = ContrastColors(accentBg)
                .foreground()
            return LetterBadgeDrawable(context, initial, onBg, accentBg)
        }

        val fallbackIcon = context.getDrawable(2131230937)
        val accentColor = ContextCompat.getColor(context, 2131099900)
        val scrim = ContextCompat.getColor(context, 2131099899)
        return ScaledDrawable(context, fallbackIcon, accentColor, scrim)
    }

    // Loads a content bitmap or an android.resource drawable. Any failure,
    // including running out of memory, gives null.
    private fun loadUriDrawable(component: CoreComponent, photoUri: Uri, color: String?): Drawable? {
        val context = component.context
        return try {
            // Any other scheme, or none, gives null and the caller falls back to the badge.
            when (photoUri.scheme) {
                "content" -> MediaStore.Images.Media.getBitmap(
                    context.contentResolver,
                    photoUri
                )?.let { PaddedDrawable(BitmapDrawable(context.resources, it), 0.9166667f) }

                "android.resource" -> loadResourceDrawable(
                    context,
                    photoUri
                )?.let { resourceDrawable ->
                    if (photoUri.getBooleanQueryParameter("commonIcon", false)) {
                        tintDrawable(component, resourceDrawable, color)
                    } else {
                        PaddedDrawable(resourceDrawable, 0.9166667f)
                    }
                }

                else -> null
            }
        } catch (e: Exception) {
            null
        } catch (e: OutOfMemoryError) {
            null
        }
    }
}
