/*
 * Hosts the app's five-tab main screen. A bottom bar switches among the home, game room, mini
 * game, push and personal fragments, which share one container and are hidden and shown rather
 * than replaced. On start it checks the version, syncs login state, observes the view model's
 * update and flash data, and pings app entry. An update dialog can start an APK download through
 * the inherited download flow, and a privacy dialog leads to the runtime permission request. Back
 * presses are first offered to the game-room or push fragment, then need a second press within one
 * second to leave.
 */
package im.weshine.gamebox.ui.activity

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.jaeger.library.StatusBarUtil
import com.lzy.okgo.model.Progress
import com.lzy.okserver.download.DownloadListener
import im.weshine.gamebox.R
import im.weshine.gamebox.download.BaseDownloadActivity
import im.weshine.gamebox.download.DownloadManager
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.observer.MiniObserver
import im.weshine.gamebox.observer.PlayingObserver
import im.weshine.gamebox.ui.fragment.FlashFragment
import im.weshine.gamebox.ui.fragment.HomeFragment
import im.weshine.gamebox.ui.fragment.MiniGameFragment
import im.weshine.gamebox.ui.fragment.PersonalFragment
import im.weshine.gamebox.ui.fragment.PushFragment
import im.weshine.gamebox.ui.viewmodel.MainViewModel
import im.weshine.gamebox.umeng.MobEvent
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.widget.bottom.BottomBar
import im.weshine.gamebox.widget.bottom.BottomBarTab
import im.weshine.gamebox.widget.dialog.PrivacyDialog
import im.weshine.gamebox.widget.dialog.VersionDialog
import im.weshine.kkbase.constant.Constants
import im.weshine.kkbase.util.toast
import kotlinx.android.synthetic.main.activity_main.*
import java.io.File

class MainActivity : BaseDownloadActivity() {

    /**
     * Requested after the privacy dialog is confirmed; only entries not yet granted are asked for.
     */
    private val permissionList = listOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_PHONE_STATE
    )

    /**
     * Matched in onRequestPermissionsResult to recognise the result of requestPermission.
     */
    private val PERMISSION_CODE = 111
    /**
     * The fragment now visible in contentLayout. It is set by loadRootFragment and by every
     * showFragment call, and read by tab switching and onBackPressed.
     */
    private lateinit var mCurrentFragment: Fragment
    /**
     * Indexed by bottom-bar position, so its order must match the order in which initBottomBar
     * adds tabs (0 home through 4 personal).
     */
    private lateinit var fragmentList: ArrayList<Fragment>

    private lateinit var homeFragment: HomeFragment
    private lateinit var flashFragment: FlashFragment
    private lateinit var miniFragment: MiniGameFragment
    private lateinit var pushFragment: PushFragment
    private lateinit var personalFragment: PersonalFragment

    private lateinit var viewModel: MainViewModel

    override fun getLayoutId(): Int {
        return R.layout.activity_main
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Recreated by the system: drop the saved state and go back through the splash screen
        if (savedInstanceState != null) {
            savedInstanceState.clear()
            SplashActivity.restore(this)
            // Makes initData call pingEnterApp(0) instead of the no-argument form, once.
            Constants.isOverFlow = true
        }
        // The bundle was cleared above, so the superclass finds none of the saved entries.
        super.onCreate(savedInstanceState)
    }

    override fun initData() {
        MobEvent.splash(this)
        MiniObserver.resetMini()
        // Created empty here; initFragment fills it with the five tab fragments.
        fragmentList = ArrayList()
        StatusBarUtil.setTranslucentForImageViewInFragment(this, 0, null)
        statusBar(true)
        viewModel = ViewModelProviders.of(this)
                .get(MainViewModel::class.java)
        checkVersion()
        syncLogin()

        viewModel.updateData.observe(this, Observer { bean ->
            val update = bean!!.is_update
            if (update == 1) {
                if (bean.is_force == 1) {
                    showVersionDialog(bean.update_detail, true)
                } else {
                    if (!SPUtils.isUpdate()) {
                        SPUtils.showedUpdate()
                        showVersionDialog(bean.update_detail, false)
                    }

                }
            }
        })

        // The bottom bar is hidden while showFlash is true and visible otherwise.
        viewModel.showFlash.observe(this, Observer {
            if (it) {
                bottomBar.visibility = View.GONE
            } else {
                bottomBar.visibility = View.VISIBLE
            }

        })

        // Consumes the flag set in onCreate, so only the first entry after a system restart is
        // pinged with 0.
        if (Constants.isOverFlow) {
            viewModel.pingEnterApp(0)
            Constants.isOverFlow = false
        } else {
            viewModel.pingEnterApp()
        }
    }

    override fun initView() {
        initFragment()
        showPermission()
        initObservable()
    }

    private fun initObservable() {
        MiniObserver.miniGame.observe(this, Observer {
            // A "launch" value from MiniObserver switches to tab 2, the mini game fragment.
            if (it == "launch") {
                bottomBar.setCurrentItem(2)
            }
        })
    }

    private fun showVersionDialog(detail: String, force: Boolean) {
        val dialog = VersionDialog()
        dialog.setVersion(detail)
        dialog.setForce(force)
        // On confirm, it shows a downloading toast and calls the inherited addTask.
        dialog.setConfirmClick(object : VersionDialog.OnConfirmClick {
            override fun onClick() {
                super.onClick()
                toast(this@MainActivity, "正在下载最新版本")
                addTask()
            }
        })
        dialog.show(supportFragmentManager, "1")
    }

    override fun startTask() {
        // Does nothing until update data has arrived; the download URL comes from the latest
        // update bean.
        if (viewModel.updateData.value == null) return
        val url = viewModel.updateData.value!!.donload_url
        // Only onFinish acts, installing via installApk with the same url. Start, progress, error
        // and removal callbacks are ignored.
        DownloadManager.addTask(url, object : DownloadListener(Constants.UPDATE_APP) {
            override fun onFinish(t: File, progress: Progress) {
                installApk(url)
            }

            override fun onProgress(progress: Progress) {

            }

            override fun onError(progress: Progress) {
            }

            override fun onRemove(progress: Progress) {

            }

            override fun onStart(progress: Progress) {

            }
        })
    }

    private fun checkVersion() {
        viewModel.version {
            // Every version message is toasted except the network-check one, which is suppressed.
            if (it != "请检查您的网络") {
                toast(this, it)
            }
        }
    }

    private fun syncLogin() {
        // Pushes the stored login flag into LoginStatus so its observers start in a matching
        // state.
        if (SPUtils.hasLogin()) {
            LoginStatus.loginIn()
        } else {
            LoginStatus.loginOut()
        }
    }

    private fun initFragment() {
        homeFragment = HomeFragment.newInstance()
        flashFragment = FlashFragment.newInstance()
        miniFragment = MiniGameFragment.newInstance()
        pushFragment = PushFragment.newInstance()
        personalFragment = PersonalFragment.newInstance()

        // Adding order defines the tab index used by onTabSelected.
        fragmentList.add(homeFragment)
        fragmentList.add(flashFragment)
        fragmentList.add(miniFragment)
        fragmentList.add(pushFragment)
        fragmentList.add(personalFragment)

        initBottomBar()
    }

    private fun initBottomBar() {
        bottomBar.addItem(
                BottomBarTab(mInstance,
                        R.drawable.selector_tab_home, getString(R.string.tab_home)))
                .addItem(BottomBarTab(mInstance,
                        R.drawable.selector_tab_game_room, getString(R.string.tab_game_room)))
                .addItem(BottomBarTab(mInstance,
                        R.drawable.selector_tab_mini_game, getString(R.string.tab_mini_game)))
                .addItem(BottomBarTab(mInstance,
                        R.drawable.selector_tab_push, getString(R.string.tab_push)))
                .addItem(BottomBarTab(mInstance,
                        R.drawable.selector_tab_personal, getString(R.string.tab_mine)))

        bottomBar.setOnTabSelectedListener(object : BottomBar.OnTabSelectedListener {
            override fun onTabSelected(position: Int, prePosition: Int) {
                // Re-selecting the current tab skips the transaction, but any selection reported
                // at position 0 still refreshes PlayingObserver.
                if (position != prePosition) {
                    showFragment(mCurrentFragment, fragmentList[position])
                }

                if (position == 0) {
                    PlayingObserver.update()
                }
            }

            override fun onTabUnselected(position: Int) {

            }

            override fun onTabReselected(position: Int) {

            }

        })

        // Runs after the listener is set, making home the first visible fragment and the "from"
        // side of the first switch.
        loadRootFragment()
    }

    private fun loadRootFragment() {
        val transaction = supportFragmentManager.beginTransaction()
        // Home is only added if it is not already in the manager.
        if (!homeFragment.isAdded) {
            transaction.add(R.id.contentLayout, homeFragment)
            transaction.commit()
            mCurrentFragment = homeFragment
        }
    }

    private fun showFragment(from: Fragment, to: Fragment) {
        val transaction = supportFragmentManager.beginTransaction()
        // On the first visit a fragment is added, and on later visits it is shown. Either way the
        // previous fragment is only hidden, so its views and state are kept.
        if (!to.isAdded) {
            transaction
                    .hide(from)
                    .add(R.id.contentLayout, to)
        } else {
            transaction
                    .hide(from)
                    .show(to)
        }
        // commitAllowingStateLoss lets a switch go through even after state is saved.
        // executePendingTransactions applies it at once, so isAdded is current for the next
        // switch.
        transaction.commitAllowingStateLoss()
        supportFragmentManager.executePendingTransactions()
        mCurrentFragment = to
    }

    private fun showPermission() {
        // Shown until the user confirms once, because confirming records showedPermission.
        if (!SPUtils.hasShowPermission()) {
            showPermissionDialog()
        }
    }

    private fun showPermissionDialog() {
        val dialog = PrivacyDialog()
        dialog.setConfirmClick(object : PrivacyDialog.OnConfirmClick {
            override fun onClick() {
                super.onClick()
                SPUtils.showedPermission()
                requestPermission()
            }
        })
        dialog.show(supportFragmentManager, "permission")
    }

    private fun requestPermission() {
        val reqList: ArrayList<String> = ArrayList()
        // For example, if storage is already granted but phone state is not, only READ_PHONE_STATE
        // is requested; if both are granted, no request is made.
        permissionList.forEach {
            val result = ContextCompat.checkSelfPermission(this, it)
            if (result != PackageManager.PERMISSION_GRANTED) {
                reqList.add(it)
            }
        }
        if (reqList.size > 0) {
            ActivityCompat.requestPermissions(this, reqList.toTypedArray(), PERMISSION_CODE)
        }
    }

    override fun onBackPressed() {
        when {
            // When the visible fragment's canGoBack() is true, that fragment handles the press and
            // the exit check is skipped.
            mCurrentFragment == flashFragment -> if (flashFragment.canGoBack()) {
                return
            }
            mCurrentFragment == pushFragment -> if (pushFragment.canGoBack()) {
                return
            }
        }
        val c = System.currentTimeMillis()
        // The first press records its time and toasts. A second press within 1000 ms exits, so
        // presses at 5000 and 5600 ms (600 apart) close the screen, while 5000 and 6200 do not.
        if (c - lastClick < 1000) {
            super.onBackPressed()
        } else {
            lastClick = c
            toast(this, "连续2次点击退出app")
        }
    }

    /**
     * Starts at 0, so the first press's difference is huge and never exits.
     */
    private var lastClick = 0L

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_CODE -> {
                // At most one toast: the loop returns at the first denied result.
                grantResults.forEach {
                    if (it != PackageManager.PERMISSION_GRANTED) {
                        toast(this, "缺少权限可能会影响您的部分体验")
                        return
                    }
                }
            }
        }
    }

    override fun onDestroy() {
        // Reports exit before super.onDestroy tears down the activity.
        viewModel.pingExitApp()
        super.onDestroy()
    }

}
