/*
 * The sheet hands over a whole list of HourlyWeatherItem at once through setItems. Each bind
 * copies an item's label, icon, details and selection onto a Holder inflated from the
 * hourly-weather layout. Items load their drawable once, when built, so binding looks up no
 * resources.
 */
package app.launcher

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import dralalio.launcher.backend.model.common.HourlyWeatherDataPoint
import weather.WeatherManager

/** The calendar sheet's row of the coming hours' weather: a time, an icon and the temperature with the rain. */
class HourlyWeatherAdapter(private val context: Context, private val settings: WeatherManager) :
    RecyclerView.Adapter<HourlyWeatherAdapter.Holder>() {

    class HourlyWeatherItem(
        val startMillis: Long,
        context: Context,
        iconRes: Int,
        val label: CharSequence,
        val details: CharSequence,
        val point: HourlyWeatherDataPoint? = null
    ) {
        /**
         * Loaded at construction, so the item needs the context only then.
         */
        val icon = ContextCompat.getDrawable(context, iconRes)
        var selected = false
            private set

        /**
         * Changes only the item; the row shows the change at its next bind, such as after
         * setItems.
         */
        fun setSelected(selected: Boolean) {
            this.selected = selected
        }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val time: TextView = view.findViewById(R.id.title)
        val icon: ImageView = view.findViewById(R.id.icon)
        val details: TextView = view.findViewById(R.id.subtitle)
    }

    private var items: List<HourlyWeatherItem> = emptyList()

    fun setItems(items: List<HourlyWeatherItem>) {
        this.items = items
        // Replaces the list without a diff, so every row is rebound and no insert or move
        // animates.
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(context).inflate(R.layout.item_hourly_weather, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.time.text = item.label
        holder.icon.setImageDrawable(item.icon)
        holder.details.text = item.details
        holder.itemView.isSelected = item.selected
    }
}
