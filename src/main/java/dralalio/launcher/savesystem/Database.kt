/*
 * Abstract Room database whose accessor methods each hand out one data-access object; a concrete
 * subclass supplies them, and callers fetch DAOs from the database instance.
 */
package dralalio.launcher.savesystem

import androidx.room.RoomDatabase

import app.launcher.UsageStatsSource
import app.launcher.AbstractStorage
import app.launcher.ShortcutStore

import dralalio.launcher.purchase.PurchaseDao
import dralalio.launcher.widget.WidgetDao
import dralalio.launcher.icon.AbstractLogger
import dralalio.launcher.shortcut.ShortcutDao
import dralalio.launcher.stream.PostDataSource

abstract class Database : RoomDatabase() {

	abstract fun shortcutDao(): ShortcutDao

	abstract fun streamDao(): PostDataSource

	abstract fun saveDao(): ShortcutStore

	abstract fun itemDao(): AbstractStorage

	abstract fun sessionDao(): UsageStatsSource

	/**
	 * Custom getter with no backing field, so every read calls sessionDao() again and returns
	 * whatever it returns.
	 */
	val usageStatsSource get() = sessionDao()

	/** The contextual profiles on this database. */
	fun getController() = app.launcher.ContextualProfiles(this)

	abstract fun widgetDao(): WidgetDao

	abstract fun purchaseDao(): PurchaseDao

	abstract fun iconDao(): AbstractLogger
}
