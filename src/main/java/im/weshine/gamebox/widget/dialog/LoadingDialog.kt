/*
 * Shows the dialog_loading layout as a frameless dialog and spins its loadingView image.
 * onCreateView builds the rotation animator, and callers then start it with load() and halt it
 * with stop(). The animator is a lateinit field set during view creation, so calling load() or
 * stop() before onCreateView throws.
 */
package im.weshine.gamebox.widget.dialog

import android.animation.ObjectAnimator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.OvershootInterpolator
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import im.weshine.gamebox.R

class LoadingDialog : DialogFragment() {

    private lateinit var animator: ObjectAnimator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_loading, container, false)
        val loadingView = rootView.findViewById<ImageView>(R.id.loadingView)
        initAnim(loadingView)
        return rootView
    }

    private fun initAnim(view: ImageView) {
        // With a single value, rotation runs from the view's current angle to 360. RESTART jumps
        // back to that start every second, and the overshoot interpolator swings past 360 before
        // settling on each turn.
        animator = ObjectAnimator.ofFloat(view, "rotation", 360f)
        animator.duration = 1 * 1000L
        animator.repeatCount = ObjectAnimator.INFINITE
        animator.repeatMode = ObjectAnimator.RESTART
        animator.interpolator = OvershootInterpolator()
    }


    fun load() {
        if (!animator.isRunning) {
            animator.start()
        }
    }

    /**
     * Does nothing unless the animation is running. With stop true it also drops every listener
     * after cancelling, while false keeps them for a later load().
     */
    fun stop(stop: Boolean) {
        if (animator.isRunning) {
            animator.cancel()
            if (stop) {
                animator.removeAllUpdateListeners()
                animator.removeAllListeners()
            }
        }
    }
}
