/*
 * Builds and refreshes launcher entries (HiddenItem) from Android LauncherActivityInfo.
 * createEntity fills in the label, then the icon, then the flag bits, and throws EntityException
 * when a label or icon can't be applied. updateApp(info, ej, forceApply) rebuilds an entry through
 * createEntity and carries selected fields and user bits (custom label 0x20, custom icon 0x40)
 * over from the old entry. The setters and refresh methods edit one entry in place and stamp it
 * with loadTime, which is captured once at construction, so every entry touched by one instance
 * gets the same time.
 */
package app.launcher

import android.content.pm.ApplicationInfo
import android.content.pm.LauncherActivityInfo
import dralalio.launcher.core.FullCoreComponent
import dralalio.launcher.icon.IconSource2
import dralalio.launcher.util.AppFlagUtils
import dralalio.launcher.util.EntityException
import dralalio.launcher.util.LauncherShortcuts
import kotlinx.coroutines.delay

/**
 * With the default cutoffTime of -1, applyUpdateTime marks every entry whose timestamp is zero or
 * more; items is used only by the lazily built LabelCache.
 */
internal class AppEntityInitializer(private val core: FullCoreComponent,
		private val items: List<ComponentKey> = emptyList(),
		private val cutoffTime: Long = -1L,
		private val labelNormalizer: LabelFormatter = LabelFormatter(core)) {

	private val packageManager = core.context.packageManager
	private val iconPack = core.iconManager.resolveIconPack()
	/** The launcher's icon pack, under which the CustomIcon table keeps the apps' chosen icons. */
	val iconPackName = (iconPack?.getPackageName() ?: "~none~")
	private val enabledFlag = core.iconManager.reshapeNonAdaptiveIcons
	private val users = core.userCache
	private val loadTime = System.currentTimeMillis()
	private val iconLoader = core.iconManager.createIconAdapter()
	private val showHiddenApps = core.iconManager.useRoundIcons

	/**
	 * Returns false and leaves name and key alone when bit 0x20 is set; otherwise it copies the
	 * activity label, using an empty string when the label is null, along with its normalized key.
	 * createEntity treats false as a failure.
	 */
	internal fun applyLabel(info: LauncherActivityInfo, ej: HiddenItem): Boolean {
		// check for existing label set by user
		if (ej.flags and 0x20 != 0x20) {
			val label = info.label?.toString() ?: ""
			val key = labelNormalizer.normalize(label)
			ej.name = label
			ej.key = key
			return true
		} else {
			return false
		}
	}

	/** The user's own [label] for the app (flag 0x20); an empty one goes back to the app's label. */
	fun updateApp(info: LauncherActivityInfo, ej: HiddenItem, label: String) {
		// Only the empty string resets; applyLabel then copies the app label because 0x20 was
		// cleared just before the call.
		if (label.isEmpty()) {
			ej.flags = ej.flags and 0x20.inv()
			applyLabel(info, ej)
		} else {
			ej.name = label
			ej.key = labelNormalizer.normalize(label)
			ej.flags = ej.flags or 0x20
		}
	}

	private fun applyFlags(info: LauncherActivityInfo, ej: HiddenItem) {
		val ai = info.applicationInfo
		// Rebuilds flags from scratch: only 0x20 and 0x40 survive from the old value, so bits
		// 0x100 and 0x200 set by setHidden or setArchived are dropped, and 0x400 is recomputed
		// from the user's state.
		ej.flags =
				(if (isSystemApp(ai)) 0x8 else 0) or
				(if (isForceFlagged(ai)) 0x2 else 0) or
				(if (AppFlagUtils.isFlagEnabled(ai)) 0x80 else 0) or
				(if (!users.isEnabledForUser(info.user)) 0x400 else 0) or
				// keep the custom label and custom icon bits
				(ej.flags and 0x60)
	}

	private fun applyIcon(info: LauncherActivityInfo, ej: HiddenItem): Boolean {
		// Keep the current icon when custom icons are off and the entity has its own.
		if (!FeatureFlags.isCustomIconEnabled() && ej.flags and 0x40 == 0x40) {
			return true
		}

		// Stored icon for this entity and icon pack, if any
		val custom = if (FeatureFlags.isCustomIconEnabled())
			core.database.iconDao().createEntry(0, ej.version, iconPackName) else null

		val data = custom?.data
		// When the store has no data, applyCustomIcon with a null source clears 0x40 and asks the
		// icon adapter, and its result becomes this method's result.
		val imageLoaded = if (data != null) {
			ej.iconBytes = data
			ej.iconHash = custom!!.hash
			true
		} else {
			applyCustomIcon(info, ej, null)
		}

		return imageLoaded
	}

	private fun isSystemApp(ai: ApplicationInfo): Boolean {
		return (ai.flags and ApplicationInfo.FLAG_SYSTEM) == ApplicationInfo.FLAG_SYSTEM
	}

	private fun isForceFlagged(ai: ApplicationInfo): Boolean {
		return (ai.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) ==
				ApplicationInfo.FLAG_EXTERNAL_STORAGE
	}

	// Entities at or after the cutoff expire at load time.
	private fun applyUpdateTime(ej: HiddenItem) {
		// Example: with cutoffTime -1, any timestamp of 0 or more qualifies, so every refresh sets
		// the entry to expire at loadTime.
		if (ej.timestamp >= cutoffTime) {
			ej.expires = loadTime
		}
	}

	// Created on first use.
	private val entityLazy = LauncherShortcuts.lazy { AppCategories(core.context, packageManager) }
	/**
	 * These are evaluated only by createEntity when applyDefaults is true, so building entries
	 * without defaults never creates AppCategories or LabelCache.
	 */
	private val entityDefaults: AppCategories by entityLazy
	private val lazyLabelCache = LauncherShortcuts.lazy { LabelCache(items) }
	private val labelCache: LabelCache by lazyLabelCache

	fun applyCustomIcon(info: LauncherActivityInfo, ej: HiddenItem,
			ug: IconSource2?): Boolean {
		// Track whether an explicit icon source was given.
		val isCustom = (ug != null)
		var flags = ej.flags
		// The 0x40 bit follows ug before loading, so it stays changed even when no icon data comes
		// back and false is returned.
		ej.flags = if (isCustom) flags or 0x40
			else flags and 0x40.inv()

		val fnfy = iconLoader.getLauncherIcon(info, ej, iconPack, ug, enabledFlag, showHiddenApps)
		if (fnfy != null) {
			fnfy.data?.let {
				ej.iconBytes = it
				ej.iconHash = fnfy.hash
				return true
			}
		}
		return false
	}

	/** Generate a launcher item based on an Android [LauncherActivityInfo]. */
	suspend fun updateApp(info: LauncherActivityInfo, ej: HiddenItem?, forceApply: Boolean): HiddenItem {
		// hidden or archived entities get their defaults reapplied
		val updateFlags = if (ej != null && ((ej.flags and 0x300) != 0)) true else false
		// A new entry, a forced update, or an old entry that is hidden or archived gets its
		// defaults computed; otherwise the old deadline and rank are kept.
		val updateAll = updateFlags || forceApply || ej == null
		val minimal = !updateAll
		val updated = createEntity(info, 0, updateAll)
		if (ej != null) {
			updated.version = ej.version
			updated.created = ej.created
			updated.priority = ej.priority
			if (minimal) {
				updated.deadline = ej.deadline
				updated.rank = ej.rank
			}
			// modified carries over only for hidden entries.
			if (ej.flags and 0x100 == 0x100) {
				updated.modified = ej.modified
			}
			if (ej.flags and 0x20 == 0x20) {
				updated.flags = updated.flags or 0x20
				updated.name = ej.name
				updated.key = ej.key
			}

			// Entered when the old entry has bit 0x1, or when the low five bits of the current
			// millisecond count are all zero (about one call in 32).
			if (ej.flags and 0x1 == 0x1
					|| System.currentTimeMillis() and 0x1F == 0L) {
				// At most 1 + package-name-length passes, with a 300 ms wait after each missing
				// pass: an 11-character package name allows 12 passes, up to 3.6 s. Because 0x815
				// includes 0x1, an entry left with these bits enters this loop again on its next
				// update.
				var loop = 1 + updated.packageName.length
				while (loop-- > 0) {
					// retry while entitlements are on and every SKU is missing or too short
					val missing = if (core.purchaseManager.getPurchaseFlags().enabled) {
						val k = core.purchaseManager.skus
						k.all { (it?.length ?: 0) < 32 }
					} else {
						false
					}
					updated.flags = if (missing)
						updated.flags or 0x815
					else
						updated.flags and 0x815.inv()
					if (missing) {
						delay(300)
					} else {
						break
					}
				}
			}
			// The custom icon is taken from the old entry's content and replaces the icon that
			// createEntity loaded.
			if (ej.flags and 0x40 == 0x40) {
				updated.flags = updated.flags or 0x40
				updated.iconBytes = ej.content
			}
		}
		return updated
	}

	fun setCustomLabel(info: LauncherActivityInfo, ej: HiddenItem, customLabel: CharSequence?) {
		// Unlike updateApp(info, ej, label), only null resets here; an empty CharSequence is
		// stored as a custom label with 0x20 set.
		if (customLabel == null) {
			ej.flags = ej.flags and 0x20.inv()
			applyLabel(info, ej)
		} else {
			ej.flags = ej.flags or 0x20
			ej.name = customLabel.toString()
			ej.key = labelNormalizer.normalize(customLabel)
		}
	}

	fun setArchived(ej: HiddenItem, value: Boolean) {
		ej.flags = if (value) ej.flags or 0x200 else
			ej.flags and 0x200.inv()
		ej.modified = loadTime
		ej.expires = loadTime
	}

	/**
	 * Unlike setArchived and setHidden, this leaves modified as it is.
	 */
	fun setQuiet(ej: HiddenItem, value: Boolean) {
		ej.flags = if (value) ej.flags or 0x400 else
			ej.flags and 0x400.inv()
		ej.expires = loadTime
	}

	fun setHidden(ej: HiddenItem, value: Boolean) {
		ej.flags = if (value) ej.flags or 0x100 else
			ej.flags and 0x100.inv()
		ej.modified = loadTime
		ej.expires = loadTime
	}

	/** Create a [HiddenItem] based on an Android [LauncherActivityInfo]. */
	fun createEntity(info: LauncherActivityInfo, position: Int, applyDefaults: Boolean): HiddenItem {
		val ai = info.applicationInfo
		val cn = info.componentName
		val item = ComponentKey(info)
		// The user's serial number from userCache is passed positionally to HiddenItem as
		// lastUsedTime.
		val lastUsedTime = core.userCache.getSerialNumber(item.user)
		val systemApp = isSystemApp(ai)
		// Defaults are computed only when requested.
		val (defaultFlags, priority) = if (applyDefaults) {
			val defaultFlags = entityDefaults.getAppFlags(ai)
			var priority = labelCache.lookupCount(item, defaultFlags, systemApp)
			defaultFlags to priority
		} else {
			0L to 0
		}
		val pkgName = cn.packageName
		val className = cn.className

		var ej = HiddenItem(position, pkgName, className,
				lastUsedTime,
				priority = priority,
				versionCode = LauncherShortcuts.getVersionCode(packageManager, cn.packageName),
				deadline = info.firstInstallTime, created = loadTime, modified = loadTime, timestamp = loadTime, expires = 0L, rank = 0,
				appFlags = defaultFlags)

		// Order matters: applyIcon reads 0x40 before applyFlags rebuilds flags, and applyLabel
		// fails if the new item already carries 0x20.
		var labelApplied = applyLabel(info, ej)
		if (!labelApplied) {
			throw EntityException("no label")
		}

		val bitmapApplied = applyIcon(info, ej)
		if (!bitmapApplied) {
			throw EntityException("no icon")
		}

		applyFlags(info, ej)
		return ej
	}

	fun refreshIcon(info: LauncherActivityInfo, ej: HiddenItem) {
		// The update time is applied only when an icon was found or kept.
		if (applyIcon(info, ej)) {
			applyUpdateTime(ej)
		}
	}

	fun refreshAppFlags(info: LauncherActivityInfo, ej: HiddenItem) {
		// Because applyFlags drops 0x100 and 0x200, refreshing flags also clears the hidden and
		// archived bits.
		applyFlags(info, ej)
		applyUpdateTime(ej)
	}

	fun refreshLabel(info: LauncherActivityInfo, ej: HiddenItem) {
		applyLabel(info, ej)
		applyUpdateTime(ej)
	}
}
