package im.weshine.gamebox.observer

import androidx.lifecycle.MutableLiveData

/**
 * Tells the home page that a game was played, so it reloads the recently played row. A game played
 * elsewhere only sets the flag; update (on selecting the home tab) turns it into a playingGame event.
 */
object PlayingObserver {

    private var playedGame = false

    val playingGame = MutableLiveData<Boolean>()

    fun setPlayedGame(played: Boolean) {
        playedGame = played
    }

    fun update() {
        if (playedGame) {
            playedGame = false
            // setValue, so call this on the main thread. The flag is cleared first, so one play
            // gives one event.
            playingGame.value = true
        }
    }
}
