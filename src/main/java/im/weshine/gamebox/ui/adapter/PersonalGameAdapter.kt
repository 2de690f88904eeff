/*
 * Shows a list of personal game menu entries, each bound to item_per_game with its icon drawn
 * through the corner helper and its name put in gameName.
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context
import im.weshine.gamebox.R
import im.weshine.gamebox.model.PersonalGameBean
import im.weshine.gamebox.utils.corner
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class PersonalGameAdapter(ctx: Context, data: List<PersonalGameBean.MenusBean>)
    :BaseRecyclerAdapter<PersonalGameBean.MenusBean>(ctx, data) {
    /**
     * One layout serves every view type.
     */
    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_per_game
    }

    override fun bindViewHolder(
        holder: RecyclerViewHolder,
        position: Int,
        item: PersonalGameBean.MenusBean
    ) {
        // The icon URL, the target ImageView and 10 are handed to the context extension corner.
        mContext.corner(item.icon, holder.getImageView(R.id.gameIcon), 10)
        holder.setText(R.id.gameName, item.name)
    }
}
