/*
 * Binds the new mini-game grid: each cell is aligned within its row by position, shows its name
 * and a play count that CmGameSdk reports for the target id, and loads img_path into imgNewGame
 * with plain Glide, without the rounded-corner helper the other home adapters use.
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.cmcm.cmgame.CmGameSdk

import im.weshine.gamebox.R
import im.weshine.gamebox.model.HomeBean
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class HomeNewGameAdapter(context: Context, data: List<HomeBean.LittleGameBean.AlbumDetailBeanX>)
    : BaseRecyclerAdapter<HomeBean.LittleGameBean.AlbumDetailBeanX>(context, data) {

    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: HomeBean.LittleGameBean.AlbumDetailBeanX) {
        val img: ImageView = holder.getImageView(R.id.imgNewGame)
        val relativeLayout = holder.getLayout(R.id.relative) as RelativeLayout
        // Three columns: left, center, right
        when (position % 3) {
            0 -> relativeLayout.gravity = Gravity.START
            2 -> relativeLayout.gravity = Gravity.END
            else -> relativeLayout.gravity = Gravity.CENTER
        }
        val id = item.target.id
        holder.setText(R.id.tvName, item.name)
            .setText(R.id.tvPlayers, CmGameSdk.getGamePlayNumbers(id).toString() + "人在玩")
        Glide.with(mContext).load(item.img_path).into(img)
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_home_new_game
    }
}
