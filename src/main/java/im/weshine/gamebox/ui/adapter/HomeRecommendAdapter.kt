/*
 * Renders a home screen as a vertical list of sections, each row keyed by a string such as
 * "item_daily" in mData. getItemViewType turns a key into a view-type int, getLayoutId picks that
 * section's layout, and bindViewHolder sends the same key to an init method. Each init method
 * reads its part of the shared homeBean, builds a nested adapter for it, and forwards clicks to a
 * listener the caller has set. Adding a section means updating all three of these mappings
 * together. notifyPage refreshes the nested adapters and then the outer list.
 */
package im.weshine.gamebox.ui.adapter

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import im.weshine.gamebox.R
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.observer.MiniObserver
import im.weshine.gamebox.ui.activity.GameListActivity
import im.weshine.gamebox.utils.corner
import im.weshine.gamebox.utils.cornerLPH
import im.weshine.kkbase.base.BaseRecyclerAdapter
import im.weshine.kkbase.base.RecyclerViewHolder

import im.weshine.kkbase.util.LogUtils

class HomeRecommendAdapter(ctx: Context, data: MutableList<String>,
                           private val homeBean: HomeBean) : BaseRecyclerAdapter<String>(ctx, data) {

    /**
     * Listeners stay null until their setter runs. The click lambdas read them with ?. when the
     * click happens, so clicks before a listener is set are ignored.
     */
    private var playingListener: OnClickPlayingListener? = null
    private var childhoodListener: OnClickChildhoodListener? = null
    private var mustPlayListener: OnClickMustPlayListener? = null
    private var newGameListener: OnNewGameListener? = null
    private var dailyListener: OnClickDailyListener? = null
    private var bannerListener: OnClickBannerListener? = null
    /**
     * These view-type ints must stay distinct because getItemViewType and getLayoutId both switch
     * on them. Any key with no match falls through to bottom.
     */
    private var playing = 0
    private val banner = 1
    private val tag = 2
    private val newGame = 3
    private val mustPlay = 4
    private val childhood = 5
    private val daily = 6
    private val bottom = 7
    /**
     * Each bind of a section replaces its field with a new nested adapter, so these fields always
     * hold the most recently bound one, which notifyPage then refreshes.
     */
    private var playingAdapter: HomeAdapter? = null
    private var childhoodAdapter: HomeChildhoodAdapter? = null
    private var tagAdapter: HomeTagAdapter? = null
    private var newGameAdapter: HomeNewGameAdapter? = null
    private var mustPlayAdapter: HomeMustAdapter? = null
    private var dailyAdapter: HomeDailyAdapter? = null

    override fun getLayoutId(viewType: Int): Int {
        return when (viewType) {
            playing -> R.layout.item_recommend_header
            banner -> R.layout.item_recommend_banner
            tag -> R.layout.item_recommend_tag
            newGame -> R.layout.item_recommend_new
            mustPlay -> R.layout.item_recommend_must_play
            childhood -> R.layout.item_recommend_childhood
            daily -> R.layout.item_recommend_daily
            else -> R.layout.item_recommend_bottom
        }
    }

    /**
     * There is one row per key, so a repeated key produces a repeated section.
     */
    override fun getItemCount(): Int {
        return mData.size
    }

    /**
     * Keys with no match here, such as the bottom row, get their layout inflated but bind nothing.
     * Each init method returns early when its homeBean section is null, which also leaves the row
     * unfilled.
     */
    override fun bindViewHolder(holder: RecyclerViewHolder, position: Int, item: String) {

        when (item) {
            "item_daily" -> initDaily(holder)
            "item_playing" -> initPlaying(holder)
            "item_childhood" -> initChildhood(holder)
            "item_banner" -> initBanner(holder)
            "item_must_play" -> initMustPlay(holder)
            "item_tag" -> initTag(holder)
            "item_new_game" -> initNewGame(holder)
        }
    }

    private fun initPlaying(holder: RecyclerViewHolder) {
        if (homeBean.playing == null) return
        val recyclerView = holder.getRecyclerView(R.id.recycler_view)
        // A new nested adapter is built on every bind, with homeBean.playing as its data.
        playingAdapter = HomeAdapter(mContext, homeBean.playing!!)
        recyclerView.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = playingAdapter
        playingAdapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // pos indexes the same list that was given to HomeAdapter, so the listener
                // receives the bean itself rather than a position.
                playingListener?.clickItem(homeBean.playing!![pos])
            }
        })
    }

    private fun initBanner(holder: RecyclerViewHolder) {
        if (homeBean.banner == null) return
        val imgBanner = holder.getImageView(R.id.bannerImg)
        mContext.cornerLPH(homeBean.banner!!.img_path, imgBanner)
        imgBanner.setOnClickListener {
            bannerListener?.clickItem()
        }
    }

    private fun initTag(holder: RecyclerViewHolder) {
        if (homeBean.icon == null) return
        val recyclerView = holder.getRecyclerView(R.id.recycler_view)
        tagAdapter = HomeTagAdapter(mContext, homeBean.icon!!)
        // A four-column grid, so eight icons fill two rows.
        recyclerView.layoutManager = GridLayoutManager(mContext, 4)
        recyclerView.adapter = tagAdapter
    }

    private fun initDaily(holder: RecyclerViewHolder) {
        if (homeBean.first_recomment == null) return
        val dailyRecycle = holder.getRecyclerView(R.id.dailyRecycle)
        val moreDailyBtn = holder.getTextView(R.id.daily_more)
        // This local daily shadows the daily view-type field inside this method. The click lambda
        // uses this captured section, not the int.
        val daily = homeBean.first_recomment!!
        // The "more" button opens GameListActivity with the section's name and album_id as the
        // "title" and "id" extras.
        moreDailyBtn.setOnClickListener {
            val intent = Intent(mContext, GameListActivity::class.java)
            intent.putExtra("title", daily.name)
            intent.putExtra("id", daily.album_id)
            mContext.startActivity(intent)
        }
        dailyAdapter = HomeDailyAdapter(mContext, homeBean.first_recomment!!.album_detail)
        dailyRecycle.layoutManager = GridLayoutManager(mContext, 4)
        dailyRecycle.adapter = dailyAdapter
        dailyAdapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // The position inside album_detail is passed on unchanged.
                dailyListener?.clickItem(pos)
            }
        })

    }

    private fun initNewGame(holder: RecyclerViewHolder) {
        if (homeBean.little_game == null) return
        val recyclerView = holder.getRecyclerView(R.id.recycler_view)
        val tvMore = holder.getTextView(R.id.new_more)
        tvMore.setOnClickListener {
            //点击进入迷你号
            MiniObserver.launchMini()
        }
        // Laid out in a three-column grid. Item positions are forwarded without any offset.
        newGameAdapter = HomeNewGameAdapter(mContext, homeBean.little_game!!.album_detail)
        recyclerView.layoutManager = GridLayoutManager(mContext, 3)
        recyclerView.adapter = newGameAdapter
        newGameAdapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                newGameListener?.clickItem(pos)
            }
        })
    }

    private fun initMustPlay(holder: RecyclerViewHolder) {
        if (homeBean.last_recommend == null) return
        val recyclerView = holder.getRecyclerView(R.id.recycler_view)
        val imgMust = holder.getImageView(R.id.bannerImg)
        val imgMore = holder.getImageView(R.id.imgMustMore)
        val textMust = holder.getTextView(R.id.titleMust)
        // This local mustPlay shadows the mustPlay view-type field for the rest of this method.
        val mustPlay = homeBean.last_recommend!!
        textMust.text = mustPlay.name
        mContext.cornerLPH(mustPlay.album_banner.img_path, imgMust)
        // The banner image reports -1, which keeps it apart from list positions, since those start
        // at 0.
        imgMust.setOnClickListener {
            mustPlayListener?.clickItem(-1)
        }

        imgMore.setOnClickListener {
            val intent = Intent(mContext, GameListActivity::class.java)
            intent.putExtra("title", mustPlay.name)
            intent.putExtra("id", mustPlay.album_id)
            mContext.startActivity(intent)
        }
        // Unlike the banner above, list items report their position in album_detail.
        mustPlayAdapter = HomeMustAdapter(mContext, mustPlay.album_detail)
        recyclerView.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = mustPlayAdapter
        mustPlayAdapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                mustPlayListener?.clickItem(pos)
            }

        })
    }

    /**
     * Fills a ranked list: the first three entries of top_game.album_detail go into the fixed rank
     * images, and entries from index 3 onward go into a vertical list of at most 4 rows. An empty
     * list is turned away here; a rank with no entry keeps the placeholder and no name.
     */
    private fun initChildhood(holder: RecyclerViewHolder) {
        if (homeBean.top_game == null) return
        if (homeBean.top_game!!.album_detail.size == 0) return
        val childhoodRecycler = holder.getRecyclerView(R.id.childhoodRecycle)
        val childhoodMore = holder.getTextView(R.id.moreChildhood)
        val firstImg = holder.getImageView(R.id.rankFirstImg)
        val secondImg = holder.getImageView(R.id.rankSecondImg)
        val thirdImg = holder.getImageView(R.id.rankThirdImg)
        val topGame = homeBean.top_game!!
        childhoodMore.setOnClickListener {
            val intent = Intent(mContext, GameListActivity::class.java)
            intent.putExtra("title", topGame.name)
            intent.putExtra("id", topGame.album_id)
            mContext.startActivity(intent)
        }
        // Rank images report fixed positions 0 to 2. These match indices into album_detail, and
        // the list below continues from 3.
        firstImg.setOnClickListener {
            childhoodListener?.clickItem(0)
        }
        secondImg.setOnClickListener {
            childhoodListener?.clickItem(1)
        }
        thirdImg.setOnClickListener {
            childhoodListener?.clickItem(2)
        }
        val topData = topGame.album_detail
        // Indexing entry 0 directly relies on the empty-list check above.
        mContext.corner(topData[0].img_path, firstImg)
        mContext.corner(topData.getOrNull(1)?.img_path ?: "", secondImg)
        mContext.corner(topData.getOrNull(2)?.img_path ?: "", thirdImg)
        holder.setText(R.id.rankFirstTv, topData[0].name)
                .setText(R.id.rankSecondTv, topData.getOrNull(1)?.name ?: "")
                .setText(R.id.rankThirdTv, topData.getOrNull(2)?.name ?: "")
        // The list skips indices 0 to 2 and stops once it holds 4 entries. With 10 entries,
        // indices 3, 4, 5 and 6 are added, and the loop breaks at index 7. With 5 entries, only 3
        // and 4 are added.
        val data = arrayListOf<HomeBean.TopGameBean.AlbumDetailBeanXXX>()
        for (index in topData.indices) {
            LogUtils.e("index:$index")
            if (data.size >= 4) break
            LogUtils.e("Name:${topData[index].name}")
            if (index != 0 && index != 1 && index != 2) {
                data.add(topData[index])
            }
        }
        childhoodAdapter = HomeChildhoodAdapter(mContext, data)
        childhoodRecycler.layoutManager = LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false)
        childhoodRecycler.adapter = childhoodAdapter
        childhoodAdapter?.setOnItemClickListener(object : BaseRecyclerAdapter.OnItemClickListener {
            override fun onItemClick(itemView: View, pos: Int) {
                // Adding 3 maps a list position back to its index in album_detail. For example,
                // the first list row (pos 0) reports 3.
                childhoodListener?.clickItem(pos + 3)
            }
        })
    }

    /**
     * Only the playing listener receives a bean. The others receive positions whose meaning
     * depends on the section: for example, -1 is the must-play banner, and 0 to 2 are the
     * childhood rank images.
     */
    interface OnClickPlayingListener {
        fun clickItem(bean: HomeBean.HomePlayingBean)
    }

    interface OnClickChildhoodListener {
        fun clickItem(position: Int)
    }

    interface OnClickMustPlayListener {
        fun clickItem(position: Int)
    }

    interface OnNewGameListener {
        fun clickItem(position: Int)
    }

    interface OnClickDailyListener {
        fun clickItem(position: Int)
    }

    interface OnClickBannerListener {
        fun clickItem()
    }

    /**
     * Each setter only stores the listener. Because the click lambdas read the field when clicked,
     * a setter called after binding still takes effect.
     */
    fun setChildhoodListener(itemListener: OnClickChildhoodListener) {
        this.childhoodListener = itemListener
    }

    fun setMustPlayListener(itemListener: OnClickMustPlayListener) {
        this.mustPlayListener = itemListener
    }

    fun setNewGameListener(itemListener: OnNewGameListener) {
        this.newGameListener = itemListener
    }

    fun setDailyListener(itemListener: OnClickDailyListener) {
        this.dailyListener = itemListener
    }

    fun setBannerListener(itemListener: OnClickBannerListener) {
        this.bannerListener = itemListener
    }

    /**
     * Sets the listener for the playing section, despite the generic method name.
     */
    fun setOnItemClicked(itemListener: OnClickPlayingListener) {
        this.playingListener = itemListener
    }

    /**
     * Nested adapters are notified first and then the outer list. The outer rebind runs the init
     * methods again, which replaces these nested adapters with new ones built from the current
     * homeBean.
     */
    fun notifyPage() {
        playingAdapter?.notifyDataSetChanged()
        tagAdapter?.notifyDataSetChanged()
        dailyAdapter?.notifyDataSetChanged()
        newGameAdapter?.notifyDataSetChanged()
        mustPlayAdapter?.notifyDataSetChanged()
        childhoodAdapter?.notifyDataSetChanged()
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        // The position is looked up in mData with the same string keys that bindViewHolder uses.
        return when (mData[position]) {
            "item_daily" -> daily
            "item_playing" -> playing
            "item_childhood" -> childhood
            "item_banner" -> banner
            "item_must_play" -> mustPlay
            "item_tag" -> tag
            "item_new_game" -> newGame
            else -> bottom
        }
    }
}
