package im.weshine.gamebox.ui.fragment

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import androidx.lifecycle.ViewModelProviders
import com.cmcm.cmgame.CmGameSdk
import com.cmcm.cmgame.GameView
import com.cmcm.cmgame.IAppCallback
import com.cmcm.cmgame.IGameAccountCallback
import com.cmcm.cmgame.IGameAdCallback
import com.cmcm.cmgame.IGameExitInfoCallback
import com.cmcm.cmgame.IGamePlayTimeCallback
import com.umeng.analytics.MobclickAgent
import im.weshine.gamebox.R
import im.weshine.gamebox.ui.viewmodel.MiniViewModel
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.utils.getStatusBarHeight
import im.weshine.kkbase.base.BaseFragment
import im.weshine.kkbase.util.toast

/**
 * Hosts the mini-game SDK's game list and registers itself as the SDK's receiver for game clicks,
 * play time, ad actions, account info and game exit info. It forwards clicks and play time to
 * MiniViewModel, logs the other events, and unregisters everything in onDestroy.
 */
@Suppress("SpellCheckingInspection")
class MiniGameFragment : BaseFragment(), IAppCallback, IGamePlayTimeCallback, IGameAdCallback,
    IGameAccountCallback, IGameExitInfoCallback {
    companion object {
        fun newInstance(): MiniGameFragment {
            return MiniGameFragment()
        }
    }

    private lateinit var viewModel: MiniViewModel

    override fun getLayoutId(): Int {
        return R.layout.mini_fragment
    }

    override fun initData() {

    }

    override fun initView() {
        initStatus()

        // requireView throws if no view exists yet, so initView must run after the layout has been
        // inflated.
        val gameView = requireView().findViewById(R.id.gameView) as GameView
        gameView.inflate(requireActivity())

        CmGameSdk.setGameClickCallback(this)
        CmGameSdk.setGamePlayTimeCallback(this)
        CmGameSdk.setGameAdCallback(this)
        CmGameSdk.setGameAdCallback(this)
        CmGameSdk.setGameAccountCallback(this)
        CmGameSdk.setGameExitInfoCallback(this)
    }

    /**
     * The click and play-time callbacks read viewModel, so it must be assigned here before the SDK
     * delivers any of those events.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProviders.of(this).get(MiniViewModel::class.java)
    }


    /**
     * Sizes the status placeholder to the device's status-bar height. The cast throws if that
     * view's parent is not a LinearLayout.
     */
    private fun initStatus() {
        val height = getStatusBarHeight(requireContext())
        val statusView = requireView().findViewById<View>(R.id.status)
        var params = statusView.layoutParams as LinearLayout.LayoutParams
        params.height = height
        // Reassigning layoutParams requests a new layout, which changing the height field alone
        // does not.
        requireView().findViewById<View>(R.id.status).layoutParams = params
    }

    /**
     * The click is pinged for every user, but reportGame runs only when logged in. Its message is
     * toasted only while the fragment still has a context.
     */
    override fun gameClickCallback(gameName: String, gameId: String) {
        viewModel.pingMiniClick(gameId, gameName)
        if(!SPUtils.hasLogin()){
            return
        }
        viewModel.reportGame(gameId) {
            context?.toast(it)
        }
    }

    override fun gamePlayTimeCallback(gameId: String, duration: Int) {
        Log.e("cmgame", "play game: " + gameId + "duration : " + duration);
        viewModel.pingMiniTime(gameId, duration)
    }

    override fun onGameAdAction(gameId: String, adType: Int, adAction: Int) {
        Log.e(
            "cmgame",
            "gameAdAction gameId: $gameId adType: $adType adAction: $adAction"
        )
    }

    override fun onGameAccount(loginInfo: String) {
        Log.d("cmgame", "loginInfo: $loginInfo")
    }

    override fun gameExitInfoCallback(gameExitInfo: String) {
        Log.e("cmgame", "gameExit: $gameExitInfo")
    }


    /**
     * onPageStart and onPageEnd use the same page name so the analytics library can pair the two
     * calls.
     */
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("MiniFrag")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("MiniFrag")
    }

    /**
     * Each SDK registration is cleared so the SDK stops calling into this destroyed fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        CmGameSdk.removeGameClickCallback()
        CmGameSdk.setMoveView(null)
        CmGameSdk.removeGamePlayTimeCallback()
        CmGameSdk.removeGameAdCallback()
        CmGameSdk.removeGameAccountCallback()
        CmGameSdk.removeGameExitInfoCallback()
    }

}
