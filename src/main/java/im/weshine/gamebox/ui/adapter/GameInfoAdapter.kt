/*
 * Adapter for a game's media list that picks one of four item layouts from two facts: whether an
 * entry's file_type is mp4 and whether setVertical has been called. getItemViewType encodes that
 * pair as 0 to 3, getLayoutId maps the code back to a layout, and bindViewHolder loads only
 * non-video entries as images.
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context

import im.weshine.gamebox.R
import im.weshine.gamebox.model.GameInfoBean
import im.weshine.gamebox.utils.cornerLPH
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class GameInfoAdapter(ctx: Context, data: List<GameInfoBean.ShowInfoBean.ShowListBean>)
    : BaseRecyclerAdapter<GameInfoBean.ShowInfoBean.ShowListBean>(ctx, data) {

    private var type_img = 0
    private var vertical = false
    private val type_img_ver = 1
    private val type_video = 2
    private val type_video_ver = 3

    override fun getLayoutId(viewType: Int): Int {
        // Fallback for a code outside 0 to 3, which getItemViewType never returns.
        var layout = R.layout.item_game_img_vertical
        if (viewType == type_img) {
            layout = R.layout.item_game_img
        } else if (viewType == type_img_ver) {
            layout = R.layout.item_game_img_vertical
        } else if (viewType == type_video) {
            layout = R.layout.item_game_video
        } else if (viewType == type_video_ver) {
            layout = R.layout.item_game_video_vertical
        }
        return layout
    }

    /**
     * mp4 entries get no binding here; every other entry loads file_path into gameIcon through
     * cornerLPH.
     */
    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: GameInfoBean.ShowInfoBean.ShowListBean) {
        if (item.file_type != "mp4") {
            val img = holder.getImageView(R.id.gameIcon)
            mContext.cornerLPH(item.file_path, img)
        }
    }

    /**
     * Example: after setVertical, an mp4 entry yields 3 and a png entry yields 1; without it they
     * yield 2 and 0.
     */
    override fun getItemViewType(position: Int): Int {
        if (vertical) {
            if (mData[position].file_type == "mp4") {
                return type_video_ver
            } else {
                return type_img_ver
            }
        } else {
            if (mData[position].file_type == "mp4") {
                return type_video
            } else {
                return type_img
            }
        }
    }

    /**
     * The flag is only ever set to true, so horizontal layouts cannot be restored; rows already
     * bound keep their old view type until rebound.
     */
    fun setVertical() {
        vertical = true
    }
}
