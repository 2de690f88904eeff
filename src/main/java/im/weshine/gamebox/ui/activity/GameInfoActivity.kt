/*
 * Shows one game's detail screen and drives its single download and install button. initData reads
 * the gameId extra and wires the list, requestData asks GameInfoViewModel for the game, and the
 * gameBean observer fills the views and then calls syncGameState, which derives a FileState from
 * any saved download task or from the installed package. Every state change goes through updateUi,
 * which keeps the state field and DownloadView3 in step, while DownloadManager holds the persisted
 * copy. Button clicks branch on that state to pause, start, launch or install, and KkListener
 * feeds download callbacks back into the same state.
 */
package im.weshine.gamebox.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.appbar.AppBarLayout
import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener

import im.weshine.gamebox.R
import im.weshine.gamebox.download.DownloadManager
import im.weshine.gamebox.download.FileState
import im.weshine.gamebox.model.GameInfoBean
import im.weshine.gamebox.model.GameInfoBean.ShowInfoBean.ShowListBean
import im.weshine.gamebox.ui.adapter.GameInfoAdapter
import im.weshine.gamebox.ui.viewmodel.GameInfoViewModel
import im.weshine.gamebox.utils.app_install
import im.weshine.gamebox.utils.app_uninstall
import im.weshine.gamebox.utils.app_update
import im.weshine.gamebox.utils.appState
import im.weshine.gamebox.utils.corner
import im.weshine.gamebox.utils.fileExist
import im.weshine.gamebox.utils.getApkFile
import im.weshine.gamebox.utils.getNetworkType
import im.weshine.gamebox.utils.installApk
import im.weshine.gamebox.utils.launchApp
import im.weshine.gamebox.utils.SpacesItemDecoration
import im.weshine.gamebox.widget.DownloadView3
import im.weshine.gamebox.widget.dialog.WifiDialog
import im.weshine.kkbase.base.BaseActivity
import im.weshine.kkbase.base.LoadingLayout
import im.weshine.kkbase.constant.Constants
import im.weshine.kkbase.util.LogUtils
import im.weshine.kkbase.util.toast

import me.samlss.broccoli.Broccoli

import java.io.File
import java.util.ArrayList

/**
 * Acts as its own click listener for both the download button and the "show all" toggle, so
 * onClick tells them apart by view id.
 */
class GameInfoActivity : BaseActivity(), View.OnClickListener {
    private var broccoli: Broccoli? = null
    private var gameSize = 0f
    private var downloadPath = ""
    private var fileMd5 = ""
    private var fileName = ""
    private var pkgName = ""
    private var size = ""
    /**
     * Mirrors what the download button shows; onClick and KkListener.onProgress both branch on it,
     * so it must only be changed through updateUi.
     */
    private var state = FileState.UNKNOWN
    /**
     * Holds only the most recently registered listener, which is the one onDestroy detaches.
     */
    private var listener: KkListener? = null
    private var loadingLayout: LoadingLayout? = null
    private var name = ""
    private val dialog = WifiDialog()
    /**
     * The adapter is built over this same list instance, so rows are added here and the adapter is
     * then notified instead of being given a new list.
     */
    private val list = ArrayList<ShowListBean>()
    private val adapter by lazy {
        GameInfoAdapter(this, this@GameInfoActivity.list)
    }
    private var gameId = -1
    private var versionCode = 1
    private val viewModel: GameInfoViewModel by lazy {
        GameInfoViewModel()
    }

    override fun initData() {
        this.window.statusBarColor = this.resources.getColor(R.color.back_fc)
        this.loadingLayout = LoadingLayout.wrap(this)
        // The extra must be present and numeric, because parseInt throws on anything else and the
        // screen cannot start without a game id.
        val stringExtra: String = this.intent.getStringExtra("gameId")
        this.gameId = Integer.parseInt(stringExtra)
        this.findViewById<View>(R.id.imgBack).setOnClickListener { this@GameInfoActivity.finish() }
        this.initGame()
    }

    override fun requestData() {
        this.showLoading()
        // The lambda runs only on failure; success arrives through the gameBean observer set up in
        // initGame.
        this.viewModel.getGameInfo(this.gameId) { fail ->
            this.cancelLoading()
            // Only the fixed network-failure text switches to the retryable error layout; any
            // other message is just toasted over the current screen.
            if (fail == "请检查您的网络") {
                this@GameInfoActivity.showError()
            } else {
                toast(fail)
            }
        }
    }

    override fun initView() {
        this.findViewById<View>(R.id.downloadView).setOnClickListener(this)
        this.initToolbar()
    }

    private fun initToolbar() {
        var total = 0
        var collapse = 0
        // total and collapse are captured lazily inside the first callbacks, because
        // totalScrollRange is not known until the app bar has been laid out.
        findViewById<AppBarLayout>(R.id.appBar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { _, verticalOffset ->
            val abs = Math.abs(verticalOffset)
            if (total == 0) {
                total = this.findViewById<AppBarLayout>(R.id.appBar).totalScrollRange
            }
            if (collapse == 0) {
                collapse = total - 106
            }
            // Fade the toolbar title in near the collapsed end of the scroll range
            if (abs > collapse) {
                // Example: total 300 gives collapse 194; at abs 270 alpha is 1 - 30/54 ≈ 0.44, and
                // at full collapse (abs 300) it reaches 1.
                val alpha = 1 - (total - abs) / 54f
                this.findViewById<View>(R.id.titleTv).alpha = alpha
            }
            // Fully expanded, the title is hidden again, since the branch above only runs past the
            // collapse point.
            if (abs == 0) {
                this.findViewById<View>(R.id.titleTv).alpha = 0.0f
            }
        })
    }

    private fun initGame() {
        val linearLayoutManager = LinearLayoutManager(this, RecyclerView.HORIZONTAL, false)
        this.findViewById<RecyclerView>(R.id.recyclerView).layoutManager = linearLayoutManager
        this.findViewById<RecyclerView>(R.id.recyclerView).addItemDecoration(SpacesItemDecoration(12))
        this.findViewById<RecyclerView>(R.id.recyclerView).adapter = this.adapter
        this.findViewById<RecyclerView>(R.id.recyclerView).isNestedScrollingEnabled = false
        // Each emission appends its show list to the existing rows instead of replacing them.
        this.viewModel.gameBean.observe(
            this,
            Observer { gameBean: GameInfoBean ->
                this.showContent()
                this.configGameInfo(gameBean)
                val showInfo = gameBean.getShow_info()
                this.list.addAll(showInfo.getShow_list())
                this.adapter.notifyDataSetChanged()
            }
        )
    }

    /**
     * Fields are filled in before syncGameState runs at the end, because it relies on
     * downloadPath, fileName, pkgName and versionCode.
     */
    private fun configGameInfo(gameBean: GameInfoBean) {
        this.downloadPath = gameBean.getDowload_path()
        // Example: a path ending in "/game.apk" gives "game.apk"; a path without '/' is used whole
        // as the file name.
        this.fileName = this.downloadPath.substringAfterLast('/')
        this.pkgName = gameBean.getPackage_name()
        // version_code must parse as an integer or this throws; appState compares it against the
        // installed package.
        this.versionCode = Integer.parseInt(gameBean.getVersion_code())
        val showInfo = gameBean.getShow_info()
        if (showInfo.getShow_type() == "vertical") {
            // The adapter is only switched to vertical here and never switched back.
            this.adapter.setVertical()
        }
        this.findViewById<TextView>(R.id.titleTv).text = gameBean.getGame_name()
        this.findViewById<TextView>(R.id.nameGame).text = gameBean.getGame_name()
        this.name = gameBean.getGame_name()
        this.findViewById<TextView>(R.id.introGame).text = gameBean.getGame_introduce()
        val icon = gameBean.getIcon()
        this.corner(icon, this.findViewById<ImageView>(R.id.imgGame))
        this.findViewById<TextView>(R.id.updateInfoTv).text = gameBean.getUdate_detail()
        // The line count is only known after layout, so the check is posted; with fewer than 4
        // lines the toggle is hidden and never receives a click listener.
        this.findViewById<TextView>(R.id.updateInfoTv).post(Runnable {
            val updateInfoTv: TextView = this.findViewById(R.id.updateInfoTv)
            if (updateInfoTv.getLineCount() >= 4) {
                this.findViewById<View>(R.id.showAllTv).setOnClickListener(this)
            } else {
                this.findViewById<View>(R.id.showAllTv).visibility = View.GONE
            }
        })
        this.initTag(gameBean.getTag())
        this.findViewById<TextView>(R.id.detailGame).text = gameBean.getGame_desc()
        this.findViewById<TextView>(R.id.produceTv).text = gameBean.getProduce()
        this.findViewById<TextView>(R.id.playerGroupTv).text = gameBean.getPlay_group()
        this.findViewById<TextView>(R.id.versionTv).text = gameBean.getVersion()
        this.findViewById<TextView>(R.id.updateTv).text = gameBean.getUpdate_time()
        this.size = gameBean.getSize()
        this.findViewById<TextView>(R.id.sizeTv).text = this.size
        // Drop the two-character unit suffix before parsing the number
        val sizeValue = this.size.substring(0, this.size.length - 2)
        this.gameSize = sizeValue.toFloat()
        LogUtils.e("gamesize:" + this.gameSize)
        this.syncGameState()
    }

    private fun initTag(tag: String) {
        var layout: LinearLayout.LayoutParams
        // Each comma-separated item becomes one tag view; an empty tag string still produces one
        // empty tag, and repeated calls add to the views already in the flex layout.
        for (item in tag.split(',')) {
            val textView = TextView(mInstance)
            textView.text = item
            textView.gravity = Gravity.CENTER
            textView.textSize = 12.0f
            // Padding and margin values are raw pixels, not dp.
            textView.setPadding(5, 1, 5, 1)
            textView.setTextColor(Color.parseColor("#646464"))
            textView.background = mInstance.getDrawable(R.drawable.shape_tag)
            layout = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            layout.rightMargin = 10
            textView.layoutParams = layout
            this.findViewById<FlexboxLayout>(R.id.flex).addView(textView)
        }
    }

    private fun syncGameState() {
        // No saved task means nothing was ever queued, so the state comes solely from the
        // installed package and the file on disk.
        val task = DownloadManager.restoreTask(downloadPath);
        if (task == null) {
            checkApkStatus();
        } else {
            // A download that ended while no screen listened is checked like a finished one.
            state = if (task.status == Progress.FINISH) FileState.PACKAGE else task.extra1 as FileState
            val okTask = OkDownload.restore(task);
            // A running or paused task only needs this screen re-attached as listener and the bar
            // set to the saved fraction.
            if (state == FileState.PAUSE || state == FileState.DOWNLOADING) {
                listener = KkListener(this.downloadPath);
                okTask.register(listener);
                val downloadView = findViewById<DownloadView3>(R.id.downloadView)
                downloadView.setProgress(task.fraction)
            } else if (state == FileState.FINISH || state == FileState.PACKAGE) {
                checkApkStatus();
            } else if (task.status == Progress.NONE) {
                if (fileExist(this.fileName)) {
                    state = FileState.PAUSE
                    DownloadManager.updateTaskState(downloadPath, state);
                } else {
                    state = FileState.INIT
                    DownloadManager.updateTaskState(downloadPath, state);
                }
            }
        }

        // All branches end here, so the button always reflects the state chosen above, including
        // one that came unchanged from extra1.
        updateUi(state);
    }

    private fun checkApkStatus() {
        // Installed wins over a downloaded file; an older installed version becomes UPDATING,
        // which onClick treats like INIT and downloads again.
        when (this.mInstance.appState(this.pkgName, this.versionCode)) {
            app_install -> {
                state = FileState.FINISH;
            }
            app_update -> {
                state = FileState.UPDATING;
            }
            app_uninstall -> {
                // Without the app installed, a leftover file can still be installed; with no file
                // the saved task record is dropped and the game starts from INIT.
                if (fileExist(fileName)) {
                    state = FileState.PACKAGE;
                } else {
                    state = FileState.INIT;
                    DownloadManager.updateRemoveDB(downloadPath);
                }
            }
        }

        // Whatever state was chosen is persisted, so the next visit's syncGameState restores it.
        DownloadManager.updateTaskState(downloadPath, this.state);
    }

    /**
     * The only place that both changes the state field and redraws the button, which keeps the two
     * from drifting apart.
     */
    private fun updateUi(state: FileState) {
        this.state = state;
        val downloadView = this.findViewById<DownloadView3>(R.id.downloadView)
        downloadView.setState(state);
    }
    override fun onClick(v: View) {
        when (v.id) {
            R.id.showAllTv -> {
                val showAllTv = this.findViewById<TextView>(R.id.showAllTv)
                // The label text doubles as the toggle state: "全部" expands to 20 lines, anything
                // else collapses back to 4.
                if (showAllTv.getText().toString() == "全部") {
                    showAllTv.setText("收起");
                    val updateInfoTv = this.findViewById<TextView>(R.id.updateInfoTv)
                    updateInfoTv.setMaxLines(20);
                } else {
                    showAllTv.setText("全部");
                    val updateInfoTv = this.findViewById<TextView>(R.id.updateInfoTv)
                    updateInfoTv.setMaxLines(4);
                }
            }

            R.id.downloadView -> {
                when (this.state) {
                    FileState.DOWNLOADING -> {
                        // Pausing updates the button at once, without waiting for a callback from
                        // the download.
                        DownloadManager.pauseTask(downloadPath);
                        updateUi(FileState.PAUSE);
                    }
                    FileState.PAUSE -> {
                        // Resuming marks the saved task as downloading before the permission
                        // check, and the button only changes once performDownload runs.
                        DownloadManager.updateTaskState(downloadPath, FileState.DOWNLOADING);
                        this.permissionCheck();
                    }
                    FileState.UPDATING,
                    FileState.INIT -> {
                        this.permissionCheck();
                    }

                    FileState.FINISH -> {
                        this.mInstance.launchApp(pkgName);
                    }
                    // States not listed here, such as UNKNOWN, make the button do nothing.
                    FileState.PACKAGE -> {
                        installPackage();
                    }
                    else -> {
                    }
                }
            }

            else -> {
            }
        }
    }

    private fun permissionCheck() {
        if (ContextCompat.checkSelfPermission(this.mInstance, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The request code must match the one checked in onRequestPermissionsResult, or the
            // grant would never lead to a download.
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), 111)
        } else {
            this.doDownload()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == 111) {
            // An empty result array, as with a cancelled request, counts as a denial.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.doDownload()
            } else {
                toast("权限不足")
            }
        }
    }

    private fun doDownload() {
        // The dialog is refilled and given a fresh confirm callback on each call, so it always
        // shows the current size and name.
        dialog.setContent(size, name)
        dialog.setConfirmClick(object : WifiDialog.OnConfirmClick {
            override fun onClick() {
                super.onClick()
                performDownload();
            }
        })

        // On the NETWORKTYPE_LIU network type the download waits for the user to confirm in the
        // dialog; on any other type it starts at once.
        if (getNetworkType() == Constants.NETWORKTYPE_LIU) {
            this.dialog.show(this.supportFragmentManager, "1");
        } else {
            this.performDownload();
        }
    }

    private fun performDownload() {
        // An empty path is the field's initial value, meaning no game info has loaded yet.
        if (this.downloadPath != "") {
            this.listener = KkListener(this.downloadPath);
            // The button is set to DOWNLOADING before the task is added, so the first onProgress
            // calls pass its state check.
            this.updateUi(FileState.DOWNLOADING);
            DownloadManager.addTask(downloadPath, this.listener!!);
        } else {
            toast("下载链接错误");
        }

    }

    /**
     * Called from a click and also automatically from KkListener.onFinish once a download
     * completes.
     */
    private fun installPackage() {
        if (!fileExist(fileName)) {
            toast("文件已删除，请重新下载");
            // A missing file resets both the saved task and the button, so the next click starts a
            // new download.
            DownloadManager.updateTaskState(this.downloadPath, FileState.INIT);
            this.updateUi(FileState.INIT);
        } else {
            val apkFile = getApkFile(this.fileName);
            this.mInstance.installApk(apkFile);
            viewModel.pingApkInstall(this.gameId);
        }

    }
    override fun onRestart() {
        super.onRestart()
        // An empty fileName means the game info has not loaded, so there is nothing to check yet.
        if (this.fileName != "") {
            // Only settled states are re-checked, for example PACKAGE becomes FINISH after the
            // user returns from the installer and the button then launches the game.
            if (this.state != FileState.DOWNLOADING && this.state != FileState.INIT && this.state != FileState.PAUSE) {
                this.checkApkStatus()
                this.updateUi(this.state)
            }
        }
    }

    private fun showError() {
        loadingLayout?.let {
            it.showError()
            // Retry reruns the whole request, which shows the loading state again.
            it.setRetryListener(View.OnClickListener { requestData() })
        }
    }

    private fun showContent() {
        loadingLayout?.showContent()
    }
    override fun onResume() {
        super.onResume()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clears any placeholders still shown, since the success path does not remove them.
        cancelLoading();
        // The download goes on without this screen; its listener goes with the screen.
        listener?.let { l -> DownloadManager.restoreTask(downloadPath)?.let { OkDownload.restore(it).unRegister(l) } }
    }

    private fun showLoading() {
        // broccoli stays null until a loading layout exists, which makes cancelLoading a no-op in
        // that case.
        this.loadingLayout?.let { this.broccoli = it.showGameLoading() }
    }

    private fun cancelLoading() {
        this.broccoli?.removeAllPlaceholders()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_game_info;
    }

    /**
     * Tagged with downloadPath, so it follows the task for this game's URL; each callback updates
     * the persisted state and the button together.
     */
    inner class KkListener(tag: String) : DownloadListener(tag) {
        override fun onFinish(t: File?, progress: Progress?) {
            LogUtils.e("finish: $progress");
            // The completed download is reported before the automatic install attempt.
            viewModel.pingApkDownloaded(gameId);
            DownloadManager.updateTaskState(downloadPath, FileState.PACKAGE);
            this@GameInfoActivity.updateUi(FileState.PACKAGE);
            this@GameInfoActivity.installPackage();
        }

        override fun onRemove(progress: Progress?) {
            LogUtils.e("remove: " + progress);
            DownloadManager.updateTaskState(downloadPath, FileState.INIT);
            this@GameInfoActivity.updateUi(FileState.INIT);
        }

        override fun onProgress(progress: Progress?) {
            LogUtils.e("task: " + progress);
            // Progress is only drawn while the button shows DOWNLOADING, so a pause click is not
            // overwritten by late callbacks; a null progress throws here.
            if (this@GameInfoActivity.state == FileState.DOWNLOADING) {
                val downloadView = this@GameInfoActivity.findViewById<DownloadView3>(R.id.downloadView);
                downloadView.setProgress(progress!!.fraction)
            }

        }

        override fun onError(progress: Progress?) {
            LogUtils.e("error: " + progress)
            // An error leaves the task paused, so the next click resumes it through the PAUSE
            // branch.
            DownloadManager.updateTaskState(this@GameInfoActivity.downloadPath, FileState.PAUSE)
            this@GameInfoActivity.updateUi(FileState.PAUSE)
        }

        override fun onStart(progress: Progress?) {
            LogUtils.e("start: $progress")
            // Sets DOWNLOADING again on start, which covers a task resumed from another screen.
            this@GameInfoActivity.updateUi(FileState.DOWNLOADING)
        }
    }
}
