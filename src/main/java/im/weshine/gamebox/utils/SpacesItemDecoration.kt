package im.weshine.gamebox.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts space (px) before every item but the first, along the list's direction.
 */
class SpacesItemDecoration(private val space: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // Items at NO_POSITION (-1), such as ones being removed, still get the space.
        if (parent.getChildAdapterPosition(view) == 0) return
        val manager = parent.layoutManager
        // Without a layout manager, the space goes on top.
        if (manager != null && manager.canScrollHorizontally()) outRect.left = space else outRect.top = space
    }
}
