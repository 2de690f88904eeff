/*
 * Shows each must-play album entry as a rounded image only: img_path goes into imgMustPlay through
 * corner, no text is bound, and every row uses item_home_must_play.
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context
import android.widget.ImageView

import im.weshine.gamebox.R
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.utils.corner
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class HomeMustAdapter(context: Context, data: List<HomeBean.LastRecommendBean.AlbumDetailBeanXX>)
    : BaseRecyclerAdapter<HomeBean.LastRecommendBean.AlbumDetailBeanXX>(context, data) {
    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: HomeBean.LastRecommendBean.AlbumDetailBeanXX) {
        val img: ImageView = holder.getImageView(R.id.imgMustPlay)
        mContext.corner(item.img_path, img)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_home_must_play
    }
}
