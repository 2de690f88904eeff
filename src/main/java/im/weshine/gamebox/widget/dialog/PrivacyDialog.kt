/*
 * Shows a privacy consent dialog that cannot be cancelled. Its text holds two tappable titles,
 * bold and orange, that each open an in-app web page. The decline button only shows a toast, and
 * only the confirm button closes the dialog and then runs the caller's callback. onStart sizes and
 * places the window, and setConfirmClick must be called before the confirm tap, because that tap
 * reads the lateinit field.
 */
package im.weshine.gamebox.widget.dialog

import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import im.weshine.gamebox.R
import im.weshine.gamebox.ui.activity.KKWebViewActivity
import im.weshine.kkbase.util.toast

class PrivacyDialog : DialogFragment() {
    private lateinit var onConfirmClick: OnConfirmClick

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.common_dialog_style)
        // Back presses and taps outside the dialog do not close it, so the user has to confirm.
        isCancelable = false
    }

    override fun onStart() {
        super.onStart()
        val dialog = dialog
        dialog?.let {
            val dm = DisplayMetrics()
            activity?.windowManager?.defaultDisplay?.getMetrics(dm)
            val params = it.window?.attributes
            params?.gravity = Gravity.CENTER
            // With CENTER gravity, y is a pixel offset from the centre, so -40 lifts the dialog 40
            // px.
            params?.y = -40
            dialog.window?.attributes = params
            // Width is 78% of the screen width: 1080 px gives (1080 * 0.78).toInt() = 842 px.
            // Height wraps the content.
            dialog.window?.setLayout((dm.widthPixels * 0.78).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(R.layout.dialog_privacy, container, false)
        val confirmTv = rootView.findViewById<TextView>(R.id.confirmTv)
        confirmTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                dismiss()
                onConfirmClick.onClick()
            }
        })
        val cancelTv = rootView.findViewById<TextView>(R.id.cancelTv)
        cancelTv.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The dialog stays open, since isCancelable is false and this button never
                // dismisses it.
                context?.toast("不同意相关协议，无法使用KK游戏")
            }
        })
        val contentTv = rootView.findViewById<TextView>(R.id.contentTv)
        // LinkMovementMethod routes taps on the text to the ClickableSpans; without it the two
        // titles would not respond.
        contentTv.movementMethod = LinkMovementMethod.getInstance()
        contentTv.text = getSpannable()
        return rootView
    }

    private fun getSpannable():SpannableString{
        val content = "欢迎您使用KK游戏！您可以阅读《用户协议》和《隐私信息》了解我们所需的个人信息和用途，我们会依照法律法规保护您的个人信息安全。建议您开启以下权限获得更好的使用体验"
        val spannableString = SpannableString(content)
        val userAgreementSpan = object: ClickableSpan(){
            // Skipping super drops the default link underline and link colour, and the colour
            // comes from the ForegroundColorSpan instead.
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }

            override fun onClick(view: View) {
                // Opens KKWebViewActivity with the page address in the "url" extra.
                // Fragment.startActivity requires the fragment to be attached.
                val intent = Intent(context, KKWebViewActivity::class.java)
                intent.putExtra("url", "https://app.example/userAgreement")
                startActivity(intent)
            }
        }
        val privacySpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }

            override fun onClick(view: View) {
                val intent = Intent(context, KKWebViewActivity::class.java)
                intent.putExtra("url", "https://app.example/privacy")
                startActivity(intent)
            }
        }
        // 15..21 covers 《用户协议》, 22..28 covers 《隐私信息》
        spannableString.setSpan(userAgreementSpan, 15, 21, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        // End indexes are exclusive, so each range covers the six characters of a bracketed title.
        // Any edit to the text before or inside them must shift every 15..21 and 22..28 pair in
        // this method.
        spannableString.setSpan(privacySpan, 22, 28, Spannable.SPAN_INCLUSIVE_INCLUSIVE)

        // Bold and colour use the same ranges as the click spans, so the styled text is exactly
        // the tappable text.
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 15, 21, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(StyleSpan(Typeface.BOLD), 22, 28, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF7F1C")),
            15,
            21,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        spannableString.setSpan(
            ForegroundColorSpan(Color.parseColor("#FF7F1C")),
            22,
            28,
            Spannable.SPAN_INCLUSIVE_INCLUSIVE
        )
        return spannableString
    }

    fun setConfirmClick(onConfirm: OnConfirmClick) {
        this.onConfirmClick = onConfirm
    }

    interface OnConfirmClick {
        fun onClick() {}
    }
}
