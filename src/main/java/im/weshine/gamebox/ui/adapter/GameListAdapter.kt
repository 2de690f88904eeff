/*
 * Binds each game row: rounded icon, name, description, an action label chosen from
 * target.operationType, tag chips built from the comma-separated tags string, and a divider hidden
 * on the last row. Because rows are recycled, every dynamic part is reset on each bind: the chip
 * container is emptied before refilling and the divider is made visible before the last-row check.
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
import im.weshine.gamebox.model.GameListBean
import im.weshine.gamebox.utils.corner
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

class GameListAdapter(context: Context, data: List<GameListBean.ListBean>) : BaseRecyclerAdapter<GameListBean.ListBean>(context, data) {
    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: GameListBean.ListBean) {
        val img: ImageView = holder.getImageView(R.id.gameIconImg)
        mContext.corner(item.img_path, img)
        val start = holder.getTextView(R.id.startGame)
        // game_app targets get one label and every other operationType gets the other.
        if (item.target.operationType == "game_app") {
            start.text = "下载"
        } else {
            start.text = "开玩"
        }
        holder.setText(R.id.tvGameName, item.name)
            .setText(R.id.tvGameDesc, item.desc)
        val flexBox: FlexboxLayout = holder.getLayout(R.id.flexBox) as FlexboxLayout
        flexBox.removeAllViews()
        // An empty tags string adds no chips; otherwise split keeps empty pieces, so "a,,b" gives
        // three chips, the middle one blank.
        if (item.tags != "") {
            val tags: List<String> = item.tags.split(',')
            for (t: String in tags) {
                val textView = TextView(mContext)
                textView.text = t
                textView.gravity = Gravity.CENTER
                textView.textSize = 10f
                // Padding and the margins below are raw pixels, not dp.
                textView.setPadding(5, 1, 5, 1)
                textView.setTextColor(Color.parseColor("#646464"))
                textView.background = mContext.getDrawable(R.drawable.shape_tag)
                val lps = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                lps.setMargins(0, 0, 10, 0)
                textView.layoutParams = lps
                flexBox.addView(textView)
            }
        }

        val bottomLine = holder.getView(R.id.bottomLine)
        bottomLine.visibility = View.VISIBLE
        // Only the row at mData.size - 1 loses its divider; for a list of 5 that is position 4.
        if (position == mData.size - 1) {
            bottomLine.visibility = View.GONE
        }
    }

    override fun getLayoutId(viewType: Int): Int {
        return R.layout.item_game_list
    }
}
