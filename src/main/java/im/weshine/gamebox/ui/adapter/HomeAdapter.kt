/*
 * Binds each currently-playing home entry to a rounded game icon, with corner handling the load
 * when game_icon is set and Glide clearing the same ImageView when it is not, so every row uses
 * the one item_home layout with no text.
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context
import android.widget.ImageView

import com.bumptech.glide.Glide
import im.weshine.gamebox.R
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.utils.corner
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class HomeAdapter(context: Context, data: List<HomeBean.HomePlayingBean>)
    : BaseRecyclerAdapter<HomeBean.HomePlayingBean>(context, data) {

    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: HomeBean.HomePlayingBean) {
        val img: ImageView = holder.getImageView(R.id.gameIconImg)
        // A null icon skips loading and clears the view, so a recycled view drops the previous
        // item's icon.
        if (item.game_icon != null) {
            mContext.corner(item.game_icon, img)
        } else Glide.with(mContext).clear(img)

    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_home
    }
}
