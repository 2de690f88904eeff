/*
 * Shows a download's progress as a bar plus text, inflating the progress_download layout into
 * itself in every constructor. setProgress stores the latest fraction, and setState uses it again
 * for the paused label, so the two calls share that field.
 */
package im.weshine.gamebox.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import im.weshine.gamebox.R
import im.weshine.gamebox.download.FileState

class DownloadView3 : RelativeLayout {
    constructor(context: Context) : super(context) {
        initView()
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var stateTv: TextView
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }
    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    ) {
        initView()

    }

    /**
     * Every constructor calls this so the lateinit views exist before setProgress or setState
     * touches them.
     */
    private fun initView() {

        val inflater: LayoutInflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.progress_download, this)
        progressBar = layout.findViewById(R.id.progressBar)
        stateTv = layout.findViewById(R.id.stateTv)
    }

    /**
     * A fraction, where 1 means complete.
     */
    private var progress = 0f
    fun setProgress(progress: Float) {
        this.progress = progress
        // Truncates rather than rounds; for example, 0.456 becomes 45, shown as "45%".
        val p = (progress * 100).toInt()
        progressBar.progress = p
        stateTv.text = "$p%"
    }

    fun setState(fileState: FileState) {
        // The listed non-paused states fill the bar to 100 and show a fixed label; any other state
        // leaves the view untouched.
        when (fileState) {
            FileState.INIT -> {
                progressBar.progress = 100
                stateTv.text = "下载"
            }
            FileState.PAUSE -> {
                // Uses the last stored fraction, or 0 if setProgress was never called.
                val p = (progress * 100).toInt()
                progressBar.progress = p
                stateTv.text = "继续  $p%"
            }
            FileState.PACKAGE -> {
                stateTv.text = "安装"
                progressBar.progress = 100
            }
            FileState.UPDATING -> {
                stateTv.text = "更新"
                progressBar.progress = 100
            }
            FileState.FINISH -> {
                progressBar.progress = 100
                stateTv.text = "打开"
            }
            else -> {
            }
        }
        invalidate()
    }


}
