/*
 * Wraps a row view and caches child views by id in a SparseArray, so a child that has been found
 * is reused without searching the view tree again. The typed getters cast the found view to the
 * needed widget class. Each setter changes one child and returns the holder so calls can be
 * chained, for example holder.setText(a, s).setVisible(b, false).
 */
package im.weshine.kkbase.base

import android.content.Context
import android.graphics.Color
import android.util.SparseArray
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class RecyclerViewHolder(context: Context, itemView: View) : RecyclerView.ViewHolder(itemView) {
    private var mContext: Context? = null
    /**
     * Maps a view id to its child view; the holder is reused across positions, so the same child
     * objects serve every item bound to it.
     */
    private val mViews : SparseArray<View> = SparseArray()
    init {
        mContext = context
    }

    private fun <T : View> findViewById(viewId: Int) : T {
        // On a cache miss the view tree is searched and the result is stored before it is
        // returned. The cast to T is unchecked, so a wrong type only fails where the caller uses
        // the result.
        return (mViews[viewId] ?: itemView.findViewById<T>(viewId).also {
            mViews.put(viewId, it)
        }) as T
    }

    fun getView(viewId: Int) : View {
        return findViewById(viewId)
    }

    fun getTextView(viewId: Int) : TextView {
        return getView(viewId) as TextView
    }

    fun getButton(viewId: Int) : Button {
        return getView(viewId) as Button
    }

    fun getImageView(viewId: Int) : ImageView {
        return getView(viewId) as ImageView
    }

    fun getCheckBoxView(viewId: Int) : CheckBox {
        return getView(viewId) as CheckBox
    }

    fun getImageButton(viewId: Int) : ImageButton {
        return getView(viewId) as ImageButton
    }

    fun getEditText(viewId: Int) : EditText {
        return getView(viewId) as EditText
    }

    /**
     * T is chosen by the caller, for example getLayout<LinearLayout>(id), and is not checked here.
     */
    fun <T : ViewGroup> getLayout(viewId: Int) : T {
        return findViewById(viewId)
    }

    fun getRecyclerView(viewId: Int) : RecyclerView {
        return getView(viewId) as RecyclerView
    }

    fun setText(viewId: Int, value: String) : RecyclerViewHolder {
        findViewById<TextView>(viewId).text = value
        return this
    }

    fun setTextColor(viewId: Int, red: Int, green: Int, blue: Int) : RecyclerViewHolder {
        // Color.rgb builds an opaque color from components in 0..255; (255, 0, 0) gives opaque
        // red.
        findViewById<TextView>(viewId).setTextColor(Color.rgb(red, green, blue))
        return this
    }

    fun setBackground(viewId: Int, resId: Int) : RecyclerViewHolder {
        findViewById<View>(viewId).setBackgroundResource(resId)
        return this
    }

    fun setBackgroundColor(viewId: Int, red: Int, green: Int, blue: Int) : RecyclerViewHolder {
        findViewById<View>(viewId).setBackgroundColor(Color.rgb(red, green, blue))
        return this
    }

    fun setClickListener(viewId: Int, listener: View.OnClickListener) : RecyclerViewHolder {
        findViewById<View>(viewId).setOnClickListener(listener)
        return this
    }

    fun setClickable(viewId: Int, b: Boolean) : RecyclerViewHolder {
        findViewById<View>(viewId).isClickable = b
        return this
    }

    fun setVisible(viewId: Int, b: Boolean) : RecyclerViewHolder {
        val view = findViewById<View>(viewId)
        if (b) {
            view.visibility = View.VISIBLE
        } else {
            // GONE is used rather than INVISIBLE, so a hidden view takes no layout space.
            view.visibility = View.GONE
        }
        return this
    }
}
