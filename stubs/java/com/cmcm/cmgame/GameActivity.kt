// Stand-in for the CM mini-game SDK's game screen: shows the game and reports its play time when it closes.
package com.cmcm.cmgame

import android.app.Activity
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import org.json.JSONObject

class GameActivity : Activity() {
    private var gameId = ""
    private var openedAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameId = intent.getStringExtra(EXTRA_GAME_ID) ?: ""
        openedAt = SystemClock.elapsedRealtime()
        val root = FrameLayout(this)
        val title = TextView(this)
        title.text = CmGameSdk.games.firstOrNull { it.id == gameId }?.name ?: gameId
        title.textSize = 20f
        title.gravity = Gravity.CENTER
        root.addView(title, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        CmGameSdk.moveView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            root.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        setContentView(root)
    }

    override fun onDestroy() {
        super.onDestroy()
        if (isChangingConfigurations) return
        val seconds = ((SystemClock.elapsedRealtime() - openedAt) / 1000).toInt()
        CmGameSdk.playTimeCallback?.gamePlayTimeCallback(gameId, seconds)
        CmGameSdk.exitInfoCallback?.gameExitInfoCallback(
            JSONObject().put("gameId", gameId).put("playTime", seconds).toString()
        )
    }

    companion object {
        const val EXTRA_GAME_ID = "gameId"
    }
}
