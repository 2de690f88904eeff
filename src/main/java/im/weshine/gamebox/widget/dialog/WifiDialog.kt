/*
 * Asks the user to confirm a download while off Wi-Fi. Cancel just dismisses, while confirm
 * dismisses and then runs the caller's callback. The message defaults to a generic question, and
 * setContent swaps in a name and size; this must happen before onCreateView copies the text into
 * contentTv. The dialog stays cancellable, so back or an outside tap also closes it without
 * running the callback.
 */
package im.weshine.gamebox.widget.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import im.weshine.gamebox.R

class WifiDialog : DialogFragment() {
    private var content: String = "您当前在非Wi-Fi网络下,\n 确定下载吗？"
    /**
     * Read only in the confirm click, so setConfirmClick must run before that tap.
     */
    private lateinit var onConfirmClick: OnConfirmClick

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style)
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog
        val window = dialog?.window
        val display = activity?.windowManager!!.defaultDisplay
        val params = window?.attributes
        // Width is 70% of the display width, so a 720 px display gives 504 px.
        params?.width = (display.width * 0.7).toInt()
        window?.attributes = params
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_wifi, container, false)
        val cancel = rootView.findViewById<TextView>(R.id.cancel)
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
        val contentTv = rootView.findViewById<TextView>(R.id.contentTv)
        contentTv.text = content
        val confirm = rootView.findViewById<TextView>(R.id.confirm)
        confirm.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                onConfirmClick.onClick()
            }
        })
        return rootView
    }

    /**
     * The name goes first and the size follows in brackets, so setContent("50MB", "Chess") puts
     * "Chess(50MB)" into the question. Both are inserted exactly as given.
     */
    fun setContent(size: String,name:String) {
        content = "您当前在非Wi-Fi网络下,\n 确定下载" + name + "(" + size + ")" + "吗？"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    interface OnConfirmClick {
        fun onClick() {}
    }

    fun setConfirmClick(onConfirm: OnConfirmClick) {
        onConfirmClick = onConfirm
    }
}
