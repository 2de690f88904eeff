/*
 * Shows a paged list of games for the id passed in the intent, fetching each page from
 * GameListViewModel by offset and appending it to a shared list behind an LRecyclerViewAdapter.
 * Each response updates offset and totalPage, which the next request and the load-more check read.
 * Pull-to-refresh resets that paging state and requests again. Tapping an item either opens the
 * login screen, when the item needs login and the user is not logged in, or launches the game
 * according to its operation type.
 */
package im.weshine.gamebox.ui.activity

import android.content.Intent
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import com.cmcm.cmgame.CmGameSdk
import com.github.jdsjlzx.recyclerview.LRecyclerViewAdapter
import im.weshine.gamebox.R
import im.weshine.gamebox.model.GameListBean
import im.weshine.gamebox.observer.PlayingObserver
import im.weshine.gamebox.ui.adapter.GameListAdapter
import im.weshine.gamebox.ui.viewmodel.GameListViewModel
import im.weshine.gamebox.ui.viewmodel.HomeViewModel
import im.weshine.gamebox.utils.SPUtils
import im.weshine.gamebox.widget.recyclerview.MyLoadingFooter
import im.weshine.gamebox.widget.recyclerview.MyRefreshHeader
import im.weshine.kkbase.base.BaseActivity
import im.weshine.kkbase.base.LoadingLayout
import im.weshine.kkbase.util.toast
import kotlinx.android.synthetic.main.activity_game_more.*

class GameListActivity : BaseActivity() {

    // Set from the intent extra, or -1 when the extra is missing; requestData unwraps it with !!,
    // so initData must run before any request.
    private var id: Int? = null
    var loadingLayout: LoadingLayout? = null
    private val gameList = ArrayList<GameListBean.ListBean>()
    private lateinit var adapter: GameListAdapter
    private lateinit var lAdapter: LRecyclerViewAdapter
    private var offset = 0
    private var currentPage = 0
    // Only a starting limit: refresh resets it to 10, and every response overwrites it with
    // pagination.totalPage.
    private var totalPage = 10
    // Ensures the full-screen loading placeholder is swapped for content only once, on the first
    // response.
    private var isShowLoading = true
    private var name: String? = null

    private val viewModel by lazy {
        GameListViewModel()
    }

    private val homeViewModel by lazy {
        HomeViewModel()
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_game_more
    }

    override fun initData() {
        id = intent.getIntExtra("id", -1)
        name = intent.getStringExtra("title")
        titleLayout.setTitle(name)
    }

    override fun initView() {
        loadingLayout = LoadingLayout.wrap(recyclerView)
        loadingLayout?.showGameListLoading()
        initRecyclerview()
        initObserver()
    }

    private fun initObserver() {
        viewModel.gameBean.observe(this, Observer {
            if (isShowLoading) {
                loadingLayout?.showContent()
                isShowLoading = false
            }
            totalPage = it.pagination.totalPage
            // The next getGameList call sends this server-supplied offset, so paging follows the
            // server's value rather than the list size.
            offset = it.pagination.offset
            // This counts successful responses rather than reading a page number from the server.
            // Load-more stops once it reaches totalPage.
            currentPage += 1
            // Ends the header or footer spinner, whichever started this request.
            recyclerView.refreshComplete(100)
            // The first page, also after a refresh, replaces what the list held.
            if (currentPage == 1) gameList.clear()
            gameList.addAll(it.list)
            lAdapter.notifyDataSetChanged()
        })
    }

    private fun initRecyclerview() {
        adapter = GameListAdapter(this, gameList)
        lAdapter = LRecyclerViewAdapter(adapter)
        recyclerView.setRefreshHeader(MyRefreshHeader(this))
        recyclerView.setLoadMoreFooter(MyLoadingFooter(this), false)
        val layoutManager = LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false)
        recyclerView.setLayoutManager(layoutManager)
        recyclerView.setAdapter(lAdapter)
        recyclerView.setOnRefreshListener {
            // Resetting all three makes the next response count as page 1, so the observer clears
            // the old items before adding new ones.
            currentPage = 0
            offset = 0
            totalPage = 10
            requestData()
        }
        recyclerView.setOnLoadMoreListener {
            // currentPage rises by one per response from 0; once it reaches totalPage (also 0
            // pages for an empty album) there is no more.
            if (currentPage >= totalPage) {
                recyclerView.setNoMore(true)
            } else {
                requestData()
            }
        }

        lAdapter.setOnItemClickListener { view, position ->
            val result = gameList[position]
            val target = result.target
            if (target.islogin == 1) {
                if (!SPUtils.hasLogin()) {
                    // Built on the first tap that needs login and reused on later taps.
                    loginIntent ?: run {
                        loginIntent = Intent(this, LoginActivity::class.java)
                    }
                    startActivity(loginIntent)
                    return@setOnItemClickListener
                }
            }
            performGame(target.id, target.operationType)
        }
    }

    private var loginIntent: Intent? = null


    private fun performGame(s: String, type: String) {
        // An operation type other than these three does nothing.
        when (type) {
            "bq_game" -> {
                // The launch ping and the report are sent even when the SDK has no such game and
                // only a toast appears.
                homeViewModel.pingLaunchGame(s, "minigame")
                homeViewModel.reportGame(s) {}
                if (CmGameSdk.hasGame(s)) {
                    CmGameSdk.startH5Game(s)
                } else {
                    toast("游戏暂未生成，请稍后再试。。。")
                }
                // Set for both in-app game types, but not for game_app, which only opens a details
                // screen.
                PlayingObserver.playingGame.value = true
            }
            "sdw_game" -> {
                homeViewModel.pingLaunchGame(s, "h5")
                launchFlash(s)
                PlayingObserver.playingGame.value = true
            }
            "game_app" -> {
                homeViewModel.pingLaunchGame(s, "apk")
                val intent = Intent(this, GameInfoActivity::class.java)
                intent.putExtra("gameId", s)
                startActivity(intent)
            }
        }
    }

    // The game is started through the view model's getSdw call; this callback only handles its
    // error message.
    private fun launchFlash(gameId: String) {
        viewModel.getSdw(gameId, this) {
            // The network-error message is suppressed here; any other message is shown.
            if (it != "请检查您的网络") {
                toast(it)
            }
        }
    }


    override fun requestData() {
        viewModel.getGameList(id!!, offset) {
            // Network failures only show a toast; other failures show the error page with retry
            if (it != "请检查您的网络") {
                // Replaces the list with the error page; retry repeats the request with the same
                // offset.
                loadingLayout?.let {
                    it.showError()
                    it.setRetryListener {
                        requestData()
                    }
                }
            } else {
                // The list stays visible; only the spinner stops so the user can pull or scroll to
                // try again.
                recyclerView.refreshComplete(100)
                toast(it)
            }

        }
    }

    override fun onDestroy() {
        super.onDestroy()
        loadingLayout?.cancelPlaceHolder()
    }
}
