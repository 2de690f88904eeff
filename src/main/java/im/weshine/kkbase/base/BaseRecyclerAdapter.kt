/*
 * Binds a list to RecyclerView rows. onCreateViewHolder inflates the layout that getLayoutId picks
 * for each view type and wraps it in a RecyclerViewHolder, and onBindViewHolder passes each
 * non-null item to the subclass's bindViewHolder. Click and long-click listeners are attached when
 * a holder is created, so they must be set before rows are created to reach every row.
 */
package im.weshine.kkbase.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerAdapter<T>(ctx: Context, data: List<T>) : RecyclerView.Adapter<RecyclerViewHolder>() {
    protected var mContext: Context
    /**
     * The given list is stored by reference, and getItemCount reads its size on each call.
     */
    protected var mData: List<T>
    private val mInflater: LayoutInflater
    private var mClickListener: OnItemClickListener? = null
    private var mLongClickListener: OnItemLongClickListener? = null

    init {
        mData = data
        mContext = ctx

        mInflater = LayoutInflater.from(mContext)
    }

    abstract fun getLayoutId(viewType: Int): Int
    abstract fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: T)

    interface OnItemClickListener{
        fun onItemClick(itemView: View, pos:Int)
    }
    interface OnItemLongClickListener{
        fun onItemLongClick(itemView: View, pos:Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
        val holder = RecyclerViewHolder(
                mContext, mInflater.inflate(getLayoutId(viewType), parent, false))
        // This check runs once per holder, so a listener set later is not attached to holders that
        // already exist.
        if (mClickListener != null) {
            holder.itemView.setOnClickListener {
                // layoutPosition is read at click time, so it follows the row's current place in
                // the layout.
                mClickListener!!.onItemClick(
                        holder.itemView, holder.layoutPosition)
            }
        }
        if (mLongClickListener != null) {
            holder.itemView.setOnLongClickListener {
                mLongClickListener!!.onItemLongClick(
                        holder.itemView, holder.layoutPosition)
                // Returning true marks the long click as handled.
                true
            }
        }
        return holder
    }


    override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
        // A null item is skipped, and the recycled holder keeps showing whatever it last bound.
        if (mData[position] == null) {
            return
        }
        bindViewHolder(holder, position, mData[position])
    }

    override fun getItemCount(): Int {
        return mData.size
    }

    open fun setOnItemClickListener(listener: OnItemClickListener) {
        this.mClickListener = listener
    }

    open fun setOnItemLongClickListener(listener: OnItemLongClickListener) {
        this.mLongClickListener = listener
    }
}
