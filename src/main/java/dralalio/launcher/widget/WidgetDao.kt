package dralalio.launcher.widget

/** The Widget table's dao (Room's `widgetDao`): the widgets placed in the launcher. */
abstract class WidgetDao {
    abstract fun getAll(): List<WidgetInfo>

    abstract fun insert(widget: WidgetInfo)

    abstract fun updateSize(id: Int, widthPercent: Int, height: Int)

    abstract fun setFlags(id: Int, flags: Int)

    abstract fun deleteAll()

    abstract fun updateAlignment(id: Int, alignment: Int)

    abstract fun delete(id: Int)
}
