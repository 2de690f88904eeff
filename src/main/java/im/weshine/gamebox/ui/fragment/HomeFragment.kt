/*
 * Shows the home feed of a game box as a pull-to-refresh list. Every section reads from one shared
 * HomeBean, which receives the view model's recommendations, the recent-play history and the login
 * state before the adapter is told to redraw. The page opens with a loading placeholder and a
 * forced refresh, and the first data result swaps the placeholder for the content. A tap in any
 * section goes to launchGame, which sends login-gated targets to the login screen and passes the
 * rest to performGame, which picks the H5, APK or mini-game path. A flag set when a game starts
 * directly makes onResume reload the history.
 */
package im.weshine.gamebox.ui.fragment

import android.content.Intent
import android.view.View
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import com.cmcm.cmgame.CmGameSdk
import com.github.jdsjlzx.interfaces.OnRefreshListener
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import im.weshine.gamebox.R
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.observer.MiniObserver
import im.weshine.gamebox.observer.PlayingObserver
import im.weshine.gamebox.ui.activity.GameInfoActivity
import im.weshine.gamebox.ui.activity.LoginActivity
import im.weshine.gamebox.ui.activity.MainActivity
import im.weshine.gamebox.ui.adapter.HomeRecommendAdapter
import im.weshine.gamebox.ui.viewmodel.HomeViewModel
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.widget.recyclerview.MyRefreshHeader
import im.weshine.kkbase.base.BaseFragment
import im.weshine.kkbase.base.LoadingLayout
import im.weshine.kkbase.util.LogUtils
import im.weshine.kkbase.util.toast
import kotlinx.android.synthetic.main.home_fragment.view.*

class HomeFragment : BaseFragment() {

    private lateinit var recommendAdapter: HomeRecommendAdapter

    // The same instance is handed to the adapter as both its list and its section source, so
    // updates replace its fields rather than the bean itself.
    private val homeData = HomeBean()
    private var loadingLayout: LoadingLayout? = null

    private lateinit var lAdapter: LRecyclerViewAdapter

    // The login-screen intent is built on the first gated tap and reused for every later one.
    private var intent: Intent? = null

    // Built on first use and scoped to this fragment, so every observer and request below shares
    // one view model.
    private val viewModel by lazy {
        ViewModelProviders.of(this).get(HomeViewModel::class.java)
    }

    override fun initData() {
        // The wrapped layout lets showLoading, showError and showContent switch states; each of
        // those calls does nothing if it is null.
        loadingLayout = LoadingLayout.wrap(this)
        homeData.initData()
    }

    private fun loginStatus() {
        // Each login change adds or removes the recent-play section. On login the history is
        // fetched only after the first data has arrived, because until then the initial refresh
        // fetches it itself.
        LoginStatus.hasLogin.observe(viewLifecycleOwner, Observer {
            if (it) {
                if (!showLoading)
                    getHistory()
                homeData.addPlaying()
            } else {
                homeData.removePlaying()
            }
            recommendAdapter.notifyPage()
        })
    }

    // Stays true until the first recommendation data arrives. While it is true, any failure shows
    // the error layout, and login or play events skip the history fetch.
    private var showLoading = true

    override fun initView() {
        initRecommend()
        initObserver()
    }

    private fun initRecommend() {
        showLoading()
        // context!! throws if the fragment is detached.
        recommendAdapter = HomeRecommendAdapter(context!!, homeData.data, homeData)
        lAdapter = LRecyclerViewAdapter(recommendAdapter)
        with(requireView().recyclerView) {
            setRefreshHeader(MyRefreshHeader(this@HomeFragment.context))
            layoutManager = LinearLayoutManager(this@HomeFragment.context)
            adapter = lAdapter
        }
        // 设置item的监听
        initItemListener()
        // 刷新监听
        requireView().recyclerView.setOnRefreshListener(object : OnRefreshListener {
            override fun onRefresh() {
                requestData()
            }
        })

        // Calling refresh() runs onRefresh, so the first load also goes through requestData.
        requireView().recyclerView.refresh()
    }

    private fun initItemListener() {
        recommendAdapter.setOnItemClicked(object : HomeRecommendAdapter.OnClickPlayingListener {
            override fun clickItem(bean: HomeBean.HomePlayingBean) {
                val game_id = bean.game_id
                // Only the "baoqu" and "sdw" sources act, and any other source ignores the tap.
                // Only the mini-game path reports the game.
                when (bean.source) {
                    "baoqu" -> {
                        viewModel.pingLaunchGame(game_id, "minigame", "recentplay")
                        launchMiniGame(game_id)
                        viewModel.reportGame(game_id) {

                        }
                    }
                    "sdw" -> {
                        viewModel.pingLaunchGame(game_id, "h5", "recentplay")
                        launchFlash(game_id)
                    }
                }
            }

        })
        recommendAdapter.setBannerListener(object : HomeRecommendAdapter.OnClickBannerListener {
            override fun clickItem() {
                // The banner holds its target bean directly, while album entries wrap it in a
                // target field.
                launchGame(homeData.banner.target)
            }
        })

        recommendAdapter.setDailyListener(object : HomeRecommendAdapter.OnClickDailyListener {
            override fun clickItem(position: Int) {
                // The position comes from the adapter. An index outside album_detail throws here,
                // unlike the bounds-checked childhood listener.
                launchGame(homeData.first_recomment.album_detail[position])
            }
        })

        recommendAdapter.setNewGameListener(object : HomeRecommendAdapter.OnNewGameListener {
            override fun clickItem(position: Int) {
                launchGame(homeData.little_game.album_detail[position])
            }
        })

        recommendAdapter.setMustPlayListener(object : HomeRecommendAdapter.OnClickMustPlayListener {
            override fun clickItem(position: Int) {
                // A position of -1 stands for the album's banner rather than one of its entries.
                if (position == -1)
                    launchGame(homeData.last_recommend.album_banner)
                else
                    launchGame(homeData.last_recommend.album_detail[position])
            }
        })

        recommendAdapter.setChildhoodListener(object : HomeRecommendAdapter.OnClickChildhoodListener {
            override fun clickItem(position: Int) {
                // A rank image with no entry behind it does nothing.
                homeData.top_game.album_detail.getOrNull(position)?.let { launchGame(it) }
            }
        })
    }

    private fun initObserver() {
        loginStatus()

        viewModel.dataBean.observe(viewLifecycleOwner, Observer {
            // Only the first result removes the placeholder. Later results just refresh the list.
            if (showLoading) {
                showLoading = false
                loadingLayout?.cancelPlaceHolder()
                showContent()
            }
            requireView().recyclerView.refreshComplete(10)
            // Sections are copied one by one so that homeData stays the object the adapter holds.
            // The playing list is left alone, so recent play survives a refresh.
            homeData.banner = it.banner
            homeData.first_recomment = it.first_recomment
            homeData.icon = it.icon
            homeData.last_recommend = it.last_recommend
            homeData.little_game = it.little_game
            homeData.top_game = it.top_game
            recommendAdapter.notifyPage()
        })

        viewModel.historyBean.observe(viewLifecycleOwner, Observer {
            // An empty history is ignored, which keeps the previous playing list on screen.
            if (it.isNotEmpty()) {
                homeData.playing = it
                recommendAdapter.notifyPage()
            }
        })

        // A game-played event reloads the history once the first data is in.
        PlayingObserver.playingGame.observe(this, Observer {
            if (!showLoading)
                getHistory()
        })
    }

    // The target is matched against six bean types, and any other type is ignored. Every branch
    // applies the same rule: with islogin 1 and no stored login it opens LoginActivity, otherwise
    // it calls performGame with the target's id and operationType. For example, a daily pick with
    // islogin 1 opens login for a logged-out user, while one with islogin 0 starts the game either
    // way.
    private fun launchGame(target: Any) {
        if (target is HomeBean.BannerBean.TargetBean) {
            if (target.islogin == 1) {
                if (!SPUtils.hasLogin()) {
                    if (intent == null) {
                        intent = Intent(context, LoginActivity::class.java)
                    }
                    startActivity(intent)
                } else {
                    performGame(target.id, target.operationType)
                }
            } else {
                performGame(target.id, target.operationType)
            }

        } else if (target is HomeBean.FirstRecommentBean.AlbumDetailBean) {

            if (target.target.islogin == 1) {
                if (!SPUtils.hasLogin()) {
                    if (intent == null) {
                        intent = Intent(context, LoginActivity::class.java)
                    }
                    startActivity(intent)
                } else {
                    performGame(target.target.id, target.target.operationType)
                }
            } else {
                performGame(target.target.id, target.target.operationType)
            }

        } else if (target is HomeBean.LastRecommendBean.AlbumDetailBeanXX) {

            if (target.target.islogin == 1) {
                if (!SPUtils.hasLogin()) {
                    if (intent == null) {
                        intent = Intent(context, LoginActivity::class.java)
                    }
                    startActivity(intent)
                } else {
                    performGame(target.target.id, target.target.operationType)
                }
            } else {
                performGame(target.target.id, target.target.operationType)
            }
        } else if (target is HomeBean.LastRecommendBean.AlbumBannerBean) {
            if (target.target.islogin == 1) {
                if (!SPUtils.hasLogin()) {
                    if (intent == null) {
                        intent = Intent(context, LoginActivity::class.java)
                    }
                    startActivity(intent)
                } else {
                    performGame(target.target.id, target.target.operationType)
                }
            } else {
                performGame(target.target.id, target.target.operationType)
            }

        } else if (target is HomeBean.TopGameBean.AlbumDetailBeanXXX) {
            if (target.target.islogin == 1) {
                if (!SPUtils.hasLogin()) {
                    if (intent == null) {
                        intent = Intent(context, LoginActivity::class.java)
                    }
                    startActivity(intent)
                } else {
                    performGame(target.target.id, target.target.operationType)
                }
            } else {
                performGame(target.target.id, target.target.operationType)
            }

        } else if (target is HomeBean.LittleGameBean.AlbumDetailBeanX) {
            if (target.target.islogin == 1) {
                if (!SPUtils.hasLogin()) {
                    if (intent == null) {
                        intent = Intent(context, LoginActivity::class.java)
                    }
                    startActivity(intent)
                } else {
                    performGame(target.target.id, target.target.operationType)
                }
            } else {
                performGame(target.target.id, target.target.operationType)
            }
        }
    }

    //小程序，H5，APK
    private fun performGame(s: String, type: String) {
        // Any other operation type does nothing. "sdw_game" always sets the resume flag, "bq_game"
        // sets it only when logged in, and "game_app" opens the detail screen without setting it.
        when (type) {
            "sdw_game" -> {
                viewModel.pingLaunchGame(s, "h5")
                isStartGameDirectly = true
                launchFlash(s)
            }
            "game_app" -> {
                viewModel.pingLaunchGame(s, "apk")
                val intent = Intent(context, GameInfoActivity::class.java)
                intent.putExtra("gameId", s)
                startActivity(intent)
            }
            "bq_game" -> {
                LogUtils.e("adsadsasad")
                viewModel.pingLaunchGame(s, "minigame")
                if (SPUtils.hasLogin()) {
                    isStartGameDirectly = true
                }
                launchMiniGame(s)
                viewModel.reportGame(s) {

                }
            }
        }
    }

    // Used by pull-to-refresh and by the error layout's retry. Both requests run on every refresh.
    private fun requestData() {
        getHistory()
        getRecommendList()

    }

    private fun getRecommendList() {
        viewModel.getData {
            // The network error is matched by this exact text and switches to the error layout with a
            // retry, as any failure does while the placeholder still shows. Any other message is shown
            // as a toast. Every failure ends the refresh.
            if (it == "请检查您的网络" || showLoading) {
                showError()
            } else context?.toast(it)
            requireView().recyclerView.refreshComplete(0)
        }
    }

    private fun getHistory() {
        // Logged-out users get no request, so the playing section keeps whatever it already had.
        if (!SPUtils.hasLogin()) return
        viewModel.getHistory {
            // The network-error text is not toasted here; any other message is.
            if (it != "请检查您的网络") context?.toast(it)
        }
    }

    private fun launchFlash(gameId: String) {
        // The cast throws if the fragment is hosted by an activity other than MainActivity.
        viewModel.getSdw(gameId, activity as MainActivity) {
            if (it != "请检查您的网络") context?.toast(it)
        }
    }

    private fun launchMiniGame(gameId: String) {
        // If the SDK does not have the game, launchMini is signalled instead, without the game id.
        if (CmGameSdk.hasGame(gameId)) {
            CmGameSdk.startH5Game(gameId)
        } else {
            MiniObserver.launchMini()
        }
    }

    private fun showError() {
        // Each time the error shows, the retry listener is set again to rerun both requests.
        loadingLayout?.run {
            showError()
            setRetryListener(View.OnClickListener {
                requestData()
            })
        }
    }

    private fun showLoading() {
        loadingLayout?.showHomeLoading()
    }

    private fun showContent() {
        loadingLayout?.showContent()
    }

    companion object {
        fun newInstance(): HomeFragment {
            return HomeFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.home_fragment
    }

    // Set in performGame when a game starts directly, and cleared on the next resume, so the
    // history reloads once per launch.
    private var isStartGameDirectly = false

    override fun onResume() {
        super.onResume()
        if (isStartGameDirectly) {
            isStartGameDirectly = false
            getHistory()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Hiding clears every layer of the loading layout. Showing again restores whichever state
        // it last had.
        if (hidden) {
            loadingLayout?.hideAll()
        } else {
            loadingLayout?.showCurrentUI()
        }
    }
}
