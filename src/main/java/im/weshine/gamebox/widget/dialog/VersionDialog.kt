/*
 * Shows an update prompt that cannot be cancelled, with the version text, a download button and,
 * unless the update is forced, a close button. Callers set the text and the force flag before the
 * view is built, because onCreateView reads both. The confirm callback must be set before the
 * download tap, which reads it. onResume sets the window to 70% of the screen width.
 */
package im.weshine.gamebox.widget.dialog

import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import im.weshine.gamebox.R
import im.weshine.gamebox.utils.getNetworkType
import im.weshine.kkbase.constant.Constants

class VersionDialog : DialogFragment() {

    /**
     * When true, the close image is hidden, and since isCancelable is false the download button
     * becomes the only way out.
     */
    private var force = false

    private var version = ""

    private lateinit var onConfirmClick: OnConfirmClick

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style)
        isCancelable = false
    }

    override fun onResume() {
        super.onResume()
        val dialog = dialog
        val window = dialog?.window
        val display = activity?.windowManager!!.defaultDisplay
        val params = window?.attributes
        // For a 1080 px wide display the width becomes (1080 * 0.7).toInt() = 756 px.
        params?.width = (display.width * 0.7).toInt()
        window?.attributes = params
    }

    fun setVersion(content: String) {
        version = content
    }

    fun setForce(force: Boolean) {
        this.force = force
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val rootView = inflater.inflate(R.layout.dialog_version, container, false)
        val contentTv = rootView.findViewById<TextView>(R.id.contentTv)
        contentTv.text = version
        // ScrollingMovementMethod lets long version text scroll inside the text view.
        contentTv.movementMethod = ScrollingMovementMethod.getInstance()
        val downloadTv = rootView.findViewById<TextView>(R.id.downloadTv)
        val closeImg = rootView.findViewById<ImageView>(R.id.closeImg)
        closeImg.visibility = if (force) View.GONE else View.VISIBLE
        closeImg.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
            }
        })
        downloadTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                onConfirmClick.onClick()
            }
        })
        val wifiTv = rootView.findViewById<TextView>(R.id.wifiTv)
        // The notice is shown only when getNetworkType() reports a type other than
        // Constants.NETWORKTYPE_WIFI.
        wifiTv.visibility = if (getNetworkType() == Constants.NETWORKTYPE_WIFI) View.GONE else View.VISIBLE
        return rootView
    }

    interface OnConfirmClick {
        fun onClick() {}
    }

    fun setConfirmClick(onConfirm: OnConfirmClick) {
        onConfirmClick = onConfirm
    }
}
