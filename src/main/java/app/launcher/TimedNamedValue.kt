/*
 * Timed value whose timestamp, source and category come from constructor arguments.
 */
package app.launcher

class TimedNamedValue(
    private val name: String?,
    private val timestamp: Long,
    private val source: Source,
) : TimedValue() {

    override fun lastUpdate(): Long = timestamp

    /**
     * A null name gives a null category.
     */
    override fun category(): Category? = name?.let { Category.fromName(it) }

    override fun source(): Source = source
}
