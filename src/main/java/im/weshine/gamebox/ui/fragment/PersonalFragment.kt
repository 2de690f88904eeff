/*
 * Runs the personal page: a profile header, a row of menu entries and a four-column grid of games,
 * all fed by the fragment's view model. The grid's list is set up in initMiniGame and filled by
 * the game-list observer in initData. The login-status observer decides what the header shows and
 * whether the grid is visible. When the user is logged in, it requests the profile, and the
 * profile observer then fills the header. Tapping a grid item checks that item's login flag before
 * opening its link in the web view.
 */
package im.weshine.gamebox.ui.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.umeng.analytics.MobclickAgent
import im.weshine.gamebox.R
import im.weshine.gamebox.model.PersonalGameBean
import im.weshine.gamebox.observer.LoginStatus
import im.weshine.gamebox.ui.activity.DownloadActivity
import im.weshine.gamebox.ui.activity.KKWebViewActivity
import im.weshine.gamebox.ui.activity.LoginActivity
import im.weshine.gamebox.ui.activity.ProfileActivity
import im.weshine.gamebox.ui.activity.MessageActivity
import im.weshine.gamebox.ui.activity.SettingActivity
import im.weshine.gamebox.ui.adapter.PersonalGameAdapter
import im.weshine.gamebox.ui.viewmodel.PersonalViewModel
import im.weshine.gamebox.utils.SPUtils
import im.weshine.kkbase.base.BaseFragment
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.util.toast
import kotlinx.android.synthetic.main.personal_fragment.*

class PersonalFragment : BaseFragment(), View.OnClickListener {
    private val CODE_LOGIN = 1000
    private val CODE_PROFILE = 1001
    private val TYPE_WEB = "webgame"
    private val TYPE_game = "game"

    // Click handling reads this list by adapter position, so its order must match the order the
    // adapter shows.
    private lateinit var miniData: ArrayList<PersonalGameBean.MenusBean>

    // Created on first access with context!!, so it must first be touched while the fragment is
    // attached.
    private val adapter: PersonalGameAdapter by lazy {
        PersonalGameAdapter(
            context!!,
            miniData
        )
    }

    // Scoped to the fragment rather than its view, so the same view model and its LiveData outlive
    // a recreated view.
    internal val viewModel: PersonalViewModel by lazy {
        ViewModelProviders.of(this).get(PersonalViewModel::class.java)
    }

    // Gives avatar loads a 10000 ms timeout.
    private val options = RequestOptions().timeout(10000)

    override fun initData() {
        viewModel.apply {
            // Observing with viewLifecycleOwner stops updates when the view is destroyed. It also
            // keeps a new view from adding a second observer on the old one.
            bean.observe(viewLifecycleOwner, Observer {
                nickNameTv.text = it.nickname
                introTv.text = it.introduce

                Glide.with(this@PersonalFragment)
                    .load(it.avatar)
                    .placeholder(R.mipmap.ic_home_place_holder)
                    .apply(options)
                    .circleCrop()
                    .into(avatarImg)
            })

            // An empty menu list leaves the grid untouched. A non-empty one is appended to the
            // shared list rather than replacing it, so two emissions of 3 menus give 6 entries.
            gameBean.observe(viewLifecycleOwner, Observer {
                if (it.menus.size > 0) {
                    recyclerView.visibility = View.VISIBLE
                    miniData.addAll(it.menus)
                    adapter.notifyDataSetChanged()
                }
            })
        }

        // When logged in, this shows the grid and requests the profile, and any failure message
        // from the callback is toasted. When logged out, it resets the header to the default texts
        // and local avatar and hides the grid.
        LoginStatus.hasLogin.observe(viewLifecycleOwner, Observer {
            if (it) {
                recyclerView.visibility = View.VISIBLE
                viewModel.requestProfile {
                    context?.toast(it)
                }
            } else {
                nickNameTv.text = "Hello，点击登录"
                introTv.text = "登录后可以体验全部内容"

                recyclerView.visibility = View.GONE

                Glide.with(this@PersonalFragment)
                    .load(R.mipmap.ic_header)
                    .circleCrop()
                    .into(avatarImg)
            }
        })
    }

    override fun initView() {
        avatarImg.setOnClickListener(this)
        nickNameTv.setOnClickListener(this)

        initConfigs()

        initMiniGame()
    }

    // Each entry is an included layout that reuses the ids textTv and img, so findViewById is
    // scoped to each container. The config entry gets a label and an icon only. The other four
    // register this fragment as their click listener, and onClick dispatches by view id.
    private fun initConfigs() {
        config.findViewById<TextView>(R.id.textTv).text = getString(R.string.per_config)
        message.findViewById<TextView>(R.id.textTv).text = getString(R.string.per_message)
        download.findViewById<TextView>(R.id.textTv).text = getString(R.string.per_download)
        helpAndFeedback.findViewById<TextView>(R.id.textTv).text = getString(R.string.per_help)
        setting.findViewById<TextView>(R.id.textTv).text = getString(R.string.per_setting)

        config.findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.ic_per_settings)
        message.findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.ic_per_message)
        download.findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.ic_per_download)
        helpAndFeedback.findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.ic_per_help_feedback)
        setting.findViewById<ImageView>(R.id.img).setImageResource(R.mipmap.ic_per_settings)

        message.setOnClickListener(this)
        download.setOnClickListener(this)
        helpAndFeedback.setOnClickListener(this)
        setting.setOnClickListener(this)
    }

    private fun initMiniGame() {
        // Must run before recyclerView.adapter = adapter below, because that line forces the lazy
        // adapter and the lateinit list would otherwise throw. A new view empties the same list,
        // which the adapter holds.
        if (::miniData.isInitialized) miniData.clear() else miniData = ArrayList()
        // Four columns per row, so 6 menus lay out as a row of 4 and a row of 2.
        val manager = GridLayoutManager(context, 4)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter

        // Stays hidden until the login observer shows it or a non-empty game list arrives.
        recyclerView.visibility = View.GONE

        adapter.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                val bean = miniData[pos]

                val target = bean.target
                // 判断是否需要登录
                if (target.islogin == 1) {
                    if (SPUtils.hasLogin()) {
                        performGame(target.operationType, target.link)
                    } else {
                        val intent = Intent(context, LoginActivity::class.java)
                        startActivity(intent)
                    }
                } else {
                    performGame(target.operationType, target.link)
                }
            }
        })

        // The list arrives through gameBean in initData. Only the failure message is handled here.
        viewModel.getGameList {
            context?.toast(it)
        }
    }

    // Whatever the type, s is passed to KKWebViewActivity under the "url" extra. context!! throws
    // if the fragment is detached.
    private fun performGame(type: String, s: String) {

        when (type) {
            else -> {
                val intent = Intent(context!!, KKWebViewActivity::class.java)
                intent.putExtra("url", s)
                startActivity(intent)
            }
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            // Logged out, the avatar or name opens login for a result; logged in, the profile.
            R.id.avatarImg, R.id.nickNameTv -> {
                if (!SPUtils.hasLogin()) {
                    val intent = Intent(context, LoginActivity::class.java)
                    startActivityForResult(intent, CODE_LOGIN)
                } else {
                    startActivityForResult(Intent(context, ProfileActivity::class.java), CODE_PROFILE)
                }
            }
            R.id.message -> {
                startActivity(Intent(context, MessageActivity::class.java))
            }
            R.id.download -> {
                startActivity(Intent(context, DownloadActivity::class.java))
            }
            R.id.setting -> {
                startActivity(Intent(context, SettingActivity::class.java))
            }
            R.id.helpAndFeedback -> {
                val intent = Intent(context, KKWebViewActivity::class.java)
                intent.putExtra("url", "https://portal.example/tutorial")
                startActivity(intent)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                CODE_LOGIN -> {

                }
                CODE_PROFILE -> {

                }
            }
        }
    }

    // Page start and end are paired across resume and pause under the same name, so the analytics
    // agent measures the time this page is visible.
    override fun onResume() {
        super.onResume()
        MobclickAgent.onPageStart("PersonalFrag")
    }

    override fun onPause() {
        super.onPause()
        MobclickAgent.onPageEnd("PersonalFrag")
    }

    companion object {
        /**
         * Creates the fragment with no arguments, so all of its state comes from the view model
         * and the login status.
         */
        fun newInstance() = PersonalFragment()
    }

    // Supplies the layout whose views the synthetic imports reach, such as recyclerView, avatarImg
    // and the menu containers.
    override fun getLayoutId(): Int = R.layout.personal_fragment
}
