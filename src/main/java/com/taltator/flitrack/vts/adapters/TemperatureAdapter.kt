/*
 * Keeps its own copy of the readings passed to submitList and shows each one as a two-line
 * TextView. Every submit replaces the whole list and redraws all rows.
 */
package com.taltator.flitrack.vts.adapters

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.models.TemperatureItems

/** The vehicle's temperature sensors, one row each. */
class TemperatureAdapter(private val context: Context) : RecyclerView.Adapter<TemperatureAdapter.Holder>() {

    private val items = ArrayList<TemperatureItems>()

    class Holder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun submitList(list: List<TemperatureItems>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val text = TextView(context)
        // These padding values are pixels, not density-scaled units.
        text.setPadding(16, 8, 16, 8)
        return Holder(text)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // A row reads like "T1: 24 C" followed by "B1: 3.7  BLE 3.1 v"; a null field prints as the
        // text null.
        holder.text.text = "${item.port}: ${item.temperature} ${item.unit}\n" +
            "${item.batteryPort}: ${item.battery}  BLE ${item.bleVoltage} v"
    }

    override fun getItemCount() = items.size
}
