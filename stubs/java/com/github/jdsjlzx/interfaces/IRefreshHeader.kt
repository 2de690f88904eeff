// Stand-in for the LRecyclerView library: the pull-to-refresh header shown above a list's items.
package com.github.jdsjlzx.interfaces

import android.view.View

interface IRefreshHeader {
    /** The header's view; the list sets its height to how far it is pulled open. */
    fun getHeaderView(): View

    /** How far the header must be pulled to refresh; it keeps this height while refreshing. */
    fun getRefreshHeight(): Int

    /** Pulled open to [height] px; [ready] when letting go now refreshes. */
    fun onMove(height: Int, ready: Boolean)

    fun onRefreshing()

    fun refreshComplete()
}
