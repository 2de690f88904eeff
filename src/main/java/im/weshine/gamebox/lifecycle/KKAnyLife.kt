/*
 * Lets a lifecycle observer receive one callback for every lifecycle event of its owner.
 */
package im.weshine.gamebox.lifecycle

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent

interface KKAnyLife : LifecycleObserver {

    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    fun onAnyLifeChange()
}
