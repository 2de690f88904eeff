package im.weshine.gamebox.observer

import androidx.lifecycle.MutableLiveData

/**
 * "launch" asks MainActivity to switch to the mini game tab.
 */
object MiniObserver {

    val miniGame = MutableLiveData<String>()

    fun launchMini() {
        // postValue, so this may be called from any thread.
        miniGame.postValue("launch")
    }

    // Set at once, so a new observer does not see an old "launch".
    fun resetMini() {
        miniGame.value = ""
    }
}
