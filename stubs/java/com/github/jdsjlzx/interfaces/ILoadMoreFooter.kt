// Stand-in for the LRecyclerView library: the footer shown below a list's items while it loads more.
package com.github.jdsjlzx.interfaces

import android.view.View

interface ILoadMoreFooter {
    fun getFootView(): View

    /** Idle: more can be loaded. */
    fun onReset()

    fun onLoading()

    fun onNoMore()
}
