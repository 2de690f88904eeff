// Stand-in for the Broccoli placeholder library: grey blocks over the given views until removed.
package me.samlss.broccoli

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.view.View

class Broccoli {

    private val backgrounds = LinkedHashMap<View, Drawable?>()

    fun addPlaceholders(vararg views: View): Broccoli {
        views.forEach { if (!backgrounds.containsKey(it)) backgrounds[it] = it.background }
        return this
    }

    fun show() {
        backgrounds.keys.forEach { it.background = ColorDrawable(Color.parseColor("#DDDDDD")) }
    }

    fun removeAllPlaceholders() {
        backgrounds.forEach { (view, background) -> view.background = background }
        backgrounds.clear()
    }
}
