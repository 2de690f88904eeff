// Stand-in for the CM mini-game SDK: its games come from cmgame/games.json on the classpath.
package com.cmcm.cmgame

import android.app.Application
import android.content.Intent
import android.view.View
import org.json.JSONArray

object CmGameSdk {
    class Game(val id: String, val name: String, val players: Int)

    var games: List<Game> = emptyList()
        private set
    private lateinit var app: Application
    internal var clickCallback: IAppCallback? = null
    internal var playTimeCallback: IGamePlayTimeCallback? = null
    internal var exitInfoCallback: IGameExitInfoCallback? = null
    private var adCallback: IGameAdCallback? = null
    private var accountCallback: IGameAccountCallback? = null
    /** A view the game screen floats over the game, or null for none. */
    internal var moveView: View? = null

    /** Reads the game list; call once from Application.onCreate. */
    fun initCmGameSdk(application: Application) {
        app = application
        val text = CmGameSdk::class.java.classLoader!!.getResourceAsStream("cmgame/games.json")
            .bufferedReader().use { it.readText() }
        val array = JSONArray(text)
        games = (0 until array.length()).map {
            val o = array.getJSONObject(it)
            Game(o.getString("id"), o.getString("name"), o.optInt("players"))
        }
    }

    fun hasGame(gameId: String): Boolean = games.any { it.id == gameId }

    /** Opens the game screen for a known game; unknown ids are ignored. */
    fun startH5Game(gameId: String) {
        if (!hasGame(gameId)) return
        app.startActivity(
            Intent(app, GameActivity::class.java)
                .putExtra(GameActivity.EXTRA_GAME_ID, gameId)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** The player count the game list carries for the game, 0 for unknown ids. */
    fun getGamePlayNumbers(gameId: String): Int = games.firstOrNull { it.id == gameId }?.players ?: 0

    fun setGameClickCallback(callback: IAppCallback) { clickCallback = callback }
    fun removeGameClickCallback() { clickCallback = null }
    fun setGamePlayTimeCallback(callback: IGamePlayTimeCallback) { playTimeCallback = callback }
    fun removeGamePlayTimeCallback() { playTimeCallback = null }
    fun setGameAdCallback(callback: IGameAdCallback) { adCallback = callback }
    fun removeGameAdCallback() { adCallback = null }
    fun setGameAccountCallback(callback: IGameAccountCallback) { accountCallback = callback }
    fun removeGameAccountCallback() { accountCallback = null }
    fun setGameExitInfoCallback(callback: IGameExitInfoCallback) { exitInfoCallback = callback }
    fun removeGameExitInfoCallback() { exitInfoCallback = null }
    fun setMoveView(view: View?) { moveView = view }
}
