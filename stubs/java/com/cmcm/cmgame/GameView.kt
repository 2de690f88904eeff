// Stand-in for the CM mini-game SDK's game list view: one row per game of CmGameSdk.
package com.cmcm.cmgame

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView

class GameView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    init {
        orientation = VERTICAL
    }

    /** Fills the view with the games' names; a tap reports the click and starts the game. */
    fun inflate(activity: Activity) {
        removeAllViews()
        val pad = (12 * resources.displayMetrics.density).toInt()
        for (game in CmGameSdk.games) {
            val row = TextView(activity)
            row.text = game.name
            row.textSize = 16f
            row.setPadding(pad, pad, pad, pad)
            row.setOnClickListener {
                CmGameSdk.clickCallback?.gameClickCallback(game.name, game.id)
                CmGameSdk.startH5Game(game.id)
            }
            addView(row, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        }
    }
}
