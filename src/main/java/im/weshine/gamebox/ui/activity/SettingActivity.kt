/*
 * Builds the settings screen. It asks SettingViewModel for version info and shows whether an
 * update exists. It reports the image cache size and can clear it. It also offers logout when a
 * session exists. A stored download url makes the update row start a download; startTask, an
 * override from BaseDownloadActivity, queues that url with DownloadManager and installs the result
 * when it finishes.
 */
package im.weshine.gamebox.ui.activity

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.lzy.okgo.model.Progress
import com.lzy.okserver.download.DownloadListener
import im.weshine.gamebox.R
import im.weshine.gamebox.download.BaseDownloadActivity
import im.weshine.gamebox.download.DownloadManager
import im.weshine.gamebox.ui.viewmodel.SettingViewModel
import im.weshine.gamebox.utils.GlideCacheUtil
import im.weshine.gamebox.utils.SPUtils
import im.weshine.kkbase.constant.Constants
import im.weshine.kkbase.util.toast
import kotlinx.android.synthetic.main.activity_setting.*
import java.io.File

class SettingActivity : BaseDownloadActivity() {

    val viewModel by lazy { ViewModelProviders.of(this).get(SettingViewModel::class.java) }
    /**
     * An empty value means no newer version is known, and the update row checks for exactly that.
     */
    private var url = ""

    override fun getLayoutId() = R.layout.activity_setting

    override fun initData() {
        viewModel.version {
            toast(it)
        }
        viewModel.data.observe(this, Observer {
            // Any is_update value other than 1 leaves url empty, so the update row reports the app
            // as current.
            if (it.is_update == 1) {
                url = it.donload_url
                updateTv.text = "有新版本更新"
            }
        })
    }

    override fun initView() {
        val aboutIntent = Intent(this, KKWebViewActivity::class.java)
        aboutIntent.putExtra("url", "https://app.example/about")
        aboutLayout.setOnClickListener {
            startActivity(aboutIntent)
        }

        updateLayout.setOnClickListener {
            if (url != "") {
                toast("开始下载新版本")
                addTask()
            } else {
                toast("已经是最新版本了")
            }
        }

        // The size is read once when the view is built; after clearing, the label is set to a
        // fixed zero value rather than measured again.
        cacheTv.text = GlideCacheUtil.getInstance().getCacheSize(mInstance)
        cacheLayout.setOnClickListener {
            // The listener is set before clearImageAllCache runs so the completion can be caught,
            // and its work is moved onto the UI thread before views are touched.
            GlideCacheUtil.getInstance().setGlideClearCacheListener(object : GlideCacheUtil.GlideClearCacheListener {
                override fun complete() {
                    runOnUiThread {
                        cacheTv.text = "0.00M"
                        toast("缓存清理成功")
                    }
                }
            })
            GlideCacheUtil.getInstance().clearImageAllCache(mInstance)
        }

        // Login state is read only here, so the button's visibility does not change while the
        // screen stays open.
        if (!SPUtils.hasLogin()) {
            loginOutTv.visibility = View.GONE
        } else {
            loginOutTv.visibility = View.VISIBLE
        }

        loginOutTv.setOnClickListener {
            // The first callback shows its message and closes the screen; the second only shows
            // its message.
            viewModel.loginOut({
                toast(it)
                finish()
            }, {
                toast(it)
            })
        }
    }

    override fun startTask() {
        // The listener is tagged with Constants.UPDATE_APP.
        DownloadManager.addTask(url, object : DownloadListener(Constants.UPDATE_APP) {
            override fun onFinish(t: File, progress: Progress) {
                // installApk receives the download url rather than the finished File t.
                installApk(url)
            }

            override fun onProgress(progress: Progress?) {

            }

            override fun onError(progress: Progress?) {
            }

            override fun onRemove(progress: Progress?) {
            }

            override fun onStart(progress: Progress?) {
            }
        })
    }
}
