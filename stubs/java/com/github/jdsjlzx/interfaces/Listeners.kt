// Stand-in for the LRecyclerView library: its listeners.
package com.github.jdsjlzx.interfaces

import android.view.View

fun interface OnRefreshListener {
    fun onRefresh()
}

fun interface OnLoadMoreListener {
    fun onLoadMore()
}

fun interface OnItemClickListener {
    /** [position] counts the app adapter's items, without the header. */
    fun onItemClick(view: View, position: Int)
}
