/*
 * Shows each map type as a RadioButton row and keeps the checked one as an index into items. A
 * click moves that index, rebinds every row so that only the new row is checked, and then tells
 * the listener. selectedType reads the same index back.
 */
package com.taltator.flitrack.vts.adapters

import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.taltator.flitrack.vts.models.MapTypeBean

/** The map types to choose from, one selected. */
class MapSelectionAdapter : RecyclerView.Adapter<MapSelectionAdapter.Holder>() {

    val items = ArrayList<MapTypeBean.TypesEntity>()
    /**
     * Starts at 0, the first type. It is not bounded by items, so selectedType returns null when
     * it points past the end.
     */
    private var selectedPosition = 0
    private var onItemClick: ((Int, MapTypeBean.TypesEntity) -> Unit)? = null

    class Holder(val button: RadioButton) : RecyclerView.ViewHolder(button)

    fun setItems(list: List<MapTypeBean.TypesEntity>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Stores the index without notifying, so rows already on screen show the change only when they
     * are next bound, as setItems causes.
     */
    fun setSelectedPosition(position: Int) {
        selectedPosition = position
    }

    fun selectedType(): MapTypeBean.TypesEntity? = items.getOrNull(selectedPosition)

    fun setOnItemClickListener(listener: (Int, MapTypeBean.TypesEntity) -> Unit) {
        onItemClick = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val button = RadioButton(parent.context)
        button.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return Holder(button)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.button.text = item.typeName
        holder.button.isChecked = position == selectedPosition
        holder.button.setOnClickListener {
            selectedPosition = holder.adapterPosition
            notifyDataSetChanged()
            onItemClick?.invoke(selectedPosition, item)
        }
    }

    override fun getItemCount() = items.size
}
