// Stand-in for the CM mini-game SDK: the callbacks an app registers on CmGameSdk.
package com.cmcm.cmgame

interface IAppCallback {
    fun gameClickCallback(gameName: String, gameId: String)
}

interface IGamePlayTimeCallback {
    /** [duration] is the time the game screen was open, in seconds. */
    fun gamePlayTimeCallback(gameId: String, duration: Int)
}

/** The stand-in shows no ads, so it never calls this. */
interface IGameAdCallback {
    fun onGameAdAction(gameId: String, adType: Int, adAction: Int)
}

/** The stand-in keeps no game accounts, so it never calls this. */
interface IGameAccountCallback {
    fun onGameAccount(loginInfo: String)
}

interface IGameExitInfoCallback {
    /** [gameExitInfo] is a JSON object with gameId and playTime (seconds). */
    fun gameExitInfoCallback(gameExitInfo: String)
}
