/*
 * Binds a ranked game list whose rows follow the game-row pattern: rounded icon, action label from
 * target.operationType, tag chips rebuilt from the comma-separated tags, name and description.
 * Position also picks a rank badge for indexImg, from ic_top_four at position 0 to ic_top_seven at
 * position 3, and the row at position 3 is the one whose divider is hidden.
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.google.android.flexbox.FlexboxLayout

import im.weshine.gamebox.R
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.utils.corner
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class HomeChildhoodAdapter(context: Context, data: List<HomeBean.TopGameBean.AlbumDetailBeanXXX>) : BaseRecyclerAdapter<HomeBean.TopGameBean.AlbumDetailBeanXXX>(context, data) {

    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: HomeBean.TopGameBean.AlbumDetailBeanXXX) {
        val indexImg: ImageView = holder.getImageView(R.id.indexImg)
        val gameIconImg = holder.getImageView(R.id.gameIconImg)
        mContext.corner(item.img_path, gameIconImg)
        val start = holder.getTextView(R.id.startGame)
        // game_app targets get one label and every other operationType gets the other.
        if (item.target.operationType == "game_app") {
            start.text = "下载"
        } else {
            start.text = "开玩"
        }
        val flexBox: FlexboxLayout = holder.getLayout(R.id.flexBox) as FlexboxLayout
        // Emptied first because a recycled view still holds the chips of the row it showed before.
        flexBox.removeAllViews()
        // Empty tags add no chips; unlike GameListAdapter, chips here get no padding, only the
        // 10-pixel right margin.
        if (item.tags != "") {
            val tags: List<String> = item.tags.split(',')
            for (t: String in tags) {
                val textView = TextView(mContext)
                textView.text = t
                textView.gravity = Gravity.CENTER
                textView.textSize = 10f
                textView.setTextColor(Color.parseColor("#646464"))
                textView.background = mContext.getDrawable(R.drawable.shape_tag)
                val lps = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lps.setMargins(0, 0, 10, 0)
                textView.layoutParams = lps
                flexBox.addView(textView)
            }
        }
        val bottomLine = holder.getView(R.id.bottomLine)
        holder.setText(R.id.tvGameName, item.name)
            .setText(R.id.tvGameDesc, item.desc)
        // Reset before the position check because the view may be recycled from position 3, where
        // it was hidden.
        bottomLine.visibility = View.VISIBLE
        // Example: position 2 sets ic_top_six and leaves the divider visible, while position 3
        // takes the else branch and sets ic_top_seven with no divider.
        if (position != 3) {
            when (position) {
                0 -> {
                    indexImg.setImageResource(R.mipmap.ic_top_four)
                }
                1 -> {
                    indexImg.setImageResource(R.mipmap.ic_top_five)
                }
                2 -> {
                    indexImg.setImageResource(R.mipmap.ic_top_six)
                }
            }
        } else {
            bottomLine.visibility = View.GONE
            indexImg.setImageResource(R.mipmap.ic_top_seven)
        }
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_home_childhood
    }
}
