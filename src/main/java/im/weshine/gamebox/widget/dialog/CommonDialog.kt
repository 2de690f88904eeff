/*
 * Shows the dialog_common layout as a frameless dialog fragment styled by common_dialog_style, and
 * keeps an optional confirm callback and an optional cancel callback that callers hand in through
 * the two setters.
 */
package im.weshine.gamebox.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import im.weshine.gamebox.R

class CommonDialog : DialogFragment() {

    /**
     * Both callbacks stay null until their setter runs, and the nullable type lets the dialog be
     * shown without either one.
     */
    private var onConfirmClick: OnConfirmClick? = null
    private var onCancelClick: OnCancelClick? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_common, container, false)
        return rootView
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * onClick has an empty default body, so an implementation need not override it.
     */
    interface OnConfirmClick {
        fun onClick() {}
    }

    fun setConfirmClick(onConfirm: OnConfirmClick) {
        onConfirmClick = onConfirm
    }

    interface OnCancelClick {
        fun onClick() {}
    }

    fun setCancelClick(onCancel: OnCancelClick) {
        onCancelClick = onCancel
    }
}
