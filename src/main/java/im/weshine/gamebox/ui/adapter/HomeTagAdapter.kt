/*
 * Binds each home-page tag to the item_home_tag row: Glide loads the icon_path image into imgTag
 * and the name goes to tvTag. Tapping the row opens GameListActivity with the tag's name as
 * "title" and its album_id as "id".
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context
import android.content.Intent
import android.widget.LinearLayout
import com.bumptech.glide.Glide
import im.weshine.gamebox.R
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.ui.activity.GameListActivity
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class HomeTagAdapter(context: Context, data: List<HomeBean.IconBean>) :
    BaseRecyclerAdapter<HomeBean.IconBean>(context, data) {
    /**
     * Every view type gets the same row layout.
     */
    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_home_tag
    }

    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: HomeBean.IconBean) {
        val image = holder.getImageView(R.id.imgTag)
        val title = holder.getTextView(R.id.tvTag)
        Glide.with(mContext)
            .load(item.icon_path)
            .into(image)
        title.text = item.name
        // The cast requires rl_home_tag to be a LinearLayout in item_home_tag, or binding throws
        // ClassCastException.
        val rl = holder.getLayout(R.id.rl_home_tag) as LinearLayout
        // Each bind replaces the listener left by the row's previous item, so a recycled row opens
        // the list for the item it shows now.
        rl.setOnClickListener {
            val intent = Intent(mContext, GameListActivity::class.java)
            intent.putExtra("title", item.name)
            intent.putExtra("id", item.album_id)
            mContext.startActivity(intent)
        }
    }


}
