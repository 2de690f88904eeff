// Stand-in for the LRecyclerView library: wraps an app adapter with the refresh header and load-more footer rows.
package com.github.jdsjlzx.recyclerview

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.github.jdsjlzx.interfaces.OnItemClickListener

/**
 * This stub wraps the app adapter with at most one header row and one footer row, both set by
 * LRecyclerView, and has no addHeaderView or addFooterView, unlike the library's adapter, which
 * offers both for extra rows.
 */
class LRecyclerViewAdapter(adapter: RecyclerView.Adapter<out RecyclerView.ViewHolder>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    @Suppress("UNCHECKED_CAST")
    private val inner = adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
    private var header: View? = null
    private var footer: View? = null
    private var clickListener: OnItemClickListener? = null

    init {
        // Any change of the app adapter rebinds the whole list, header and footer included.
        inner.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() = notifyDataSetChanged()
            override fun onItemRangeChanged(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) = onChanged()
            override fun onItemRangeMoved(fromPosition: Int, toPosition: Int, itemCount: Int) = onChanged()
        })
    }

    /** Set by LRecyclerView: the views of its header and footer rows (null: no such row). */
    internal fun setParts(header: View?, footer: View?) {
        this.header = header
        this.footer = footer
        notifyDataSetChanged()
    }

    fun setOnItemClickListener(listener: OnItemClickListener) {
        clickListener = listener
    }

    private fun headerCount() = if (header != null) 1 else 0

    override fun getItemCount(): Int = headerCount() + inner.itemCount + (if (footer != null) 1 else 0)

    override fun getItemViewType(position: Int): Int = when {
        header != null && position == 0 -> TYPE_HEADER
        footer != null && position == itemCount - 1 -> TYPE_FOOTER
        else -> inner.getItemViewType(position - headerCount())
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_HEADER -> object : RecyclerView.ViewHolder(header!!) {}
        TYPE_FOOTER -> object : RecyclerView.ViewHolder(footer!!) {}
        else -> inner.onCreateViewHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == TYPE_HEADER || holder.itemViewType == TYPE_FOOTER) return
        inner.onBindViewHolder(holder, position - headerCount())
        val listener = clickListener ?: return
        holder.itemView.setOnClickListener {
            val itemPosition = holder.bindingAdapterPosition - headerCount()
            if (itemPosition >= 0) listener.onItemClick(it, itemPosition)
        }
    }

    private companion object {
        const val TYPE_HEADER = Int.MIN_VALUE
        const val TYPE_FOOTER = Int.MIN_VALUE + 1
    }
}
