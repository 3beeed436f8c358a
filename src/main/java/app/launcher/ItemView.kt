package app.launcher

import dralalio.launcher.core.LauncherComponent

/** A home page row of an item, in the section [clockType] at [position] there. */
open class ItemView(
    launcher: LauncherComponent,
    viewType: Int,
    val clockType: ClockType,
    @get:JvmName("sectionPosition") val position: Int,
    val info: ItemInfo
) : AppRow(launcher, viewType, info) {
    override fun type(): ClockType = clockType

    override fun index(): Int = position
}
