/*
 * Binds each daily-recommendation album entry to its name in tvDaily and its img_path, loaded as a
 * rounded image through corner, in imgDaily; the one item_home_daily layout serves every row.
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context
import android.widget.ImageView

import im.weshine.gamebox.R
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.utils.corner
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class HomeDailyAdapter(context: Context, data: List<HomeBean.FirstRecommentBean.AlbumDetailBean>)
    : BaseRecyclerAdapter<HomeBean.FirstRecommentBean.AlbumDetailBean>(context, data) {

    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: HomeBean.FirstRecommentBean.AlbumDetailBean) {
        val img: ImageView = holder.getImageView(R.id.imgDaily)
        holder.setText(R.id.tvDaily, item.name)
        mContext.corner(item.img_path, img)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_home_daily
    }
}
