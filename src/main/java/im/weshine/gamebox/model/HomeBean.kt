/*
 * Holds the home page answer as mutable sections plus a list of row keys that is filled only in
 * code. initData resets the keys to the fixed order. addPlaying puts the recently played key at
 * the head, and removePlaying drops that key together with the playing data. initData clears the
 * list, so addPlaying must come after it.
 */
package im.weshine.gamebox.model

/**
 * Answer of /v1.0/game/index. Besides the sections it keeps [data], the ordered section keys the
 * home list shows; "item_playing" (recently played) is only present while logged in.
 */
class HomeBean {
    var banner: BannerBean = BannerBean()
    var icon: List<IconBean> = emptyList()
    var first_recomment: FirstRecommentBean = FirstRecommentBean()
    var little_game: LittleGameBean = LittleGameBean()
    var last_recommend: LastRecommendBean = LastRecommendBean()
    var top_game: TopGameBean = TopGameBean()
    var playing: List<HomePlayingBean>? = null

    @Transient
    val data: MutableList<String> = mutableListOf()

    /**
     * Resets the list to the seven fixed keys in display order, dropping any item_playing key
     * added earlier.
     */
    fun initData() {
        data.clear()
        data.addAll(listOf("item_banner", "item_tag", "item_daily", "item_new_game",
            "item_must_play", "item_childhood", "item_bottom"))
    }

    // The playing row is the list header.
    fun addPlaying() {
        // The contains check makes repeated calls harmless; after initData one call gives eight
        // keys with item_playing first and item_banner second.
        if (!data.contains(PLAYING)) data.add(0, PLAYING)
    }

    fun removePlaying() {
        // Clearing playing as well keeps the row key and its data from going out of step.
        data.remove(PLAYING)
        playing = null
    }

    /**
     * Its TargetBean is reused by the items of every other section below.
     */
    data class BannerBean(val img_path: String = "", val target: TargetBean = TargetBean()) {
        /** Where a tap leads: operationType sdw_game, game_app or bq_game with the game id. */
        data class TargetBean(val id: String = "", val operationType: String = "", val islogin: Int = 0)
    }

    data class IconBean(val name: String = "", val icon_path: String = "", val album_id: Int = 0)

    data class FirstRecommentBean(val name: String = "", val album_id: Int = 0,
                                  val album_detail: List<AlbumDetailBean> = emptyList()) {
        data class AlbumDetailBean(val name: String = "", val img_path: String = "",
                                   val target: BannerBean.TargetBean = BannerBean.TargetBean())
    }

    data class LittleGameBean(val album_detail: List<AlbumDetailBeanX> = emptyList()) {
        data class AlbumDetailBeanX(val name: String = "", val img_path: String = "",
                                    val target: BannerBean.TargetBean = BannerBean.TargetBean())
    }

    data class LastRecommendBean(val name: String = "", val album_id: Int = 0,
                                 val album_banner: AlbumBannerBean = AlbumBannerBean(),
                                 val album_detail: List<AlbumDetailBeanXX> = emptyList()) {
        data class AlbumBannerBean(val img_path: String = "",
                                   val target: BannerBean.TargetBean = BannerBean.TargetBean())

        data class AlbumDetailBeanXX(val img_path: String = "",
                                     val target: BannerBean.TargetBean = BannerBean.TargetBean())
    }

    data class TopGameBean(val name: String = "", val album_id: Int = 0,
                           val album_detail: List<AlbumDetailBeanXXX> = emptyList()) {
        data class AlbumDetailBeanXXX(val name: String = "", val desc: String = "", val tags: String = "",
                                      val img_path: String = "",
                                      val target: BannerBean.TargetBean = BannerBean.TargetBean())
    }

    /** One recently played game (/v1.0/game/historylist); source is "baoqu" or "sdw". */
    data class HomePlayingBean(val game_id: String = "", val source: String = "", val game_icon: String? = null)

    companion object {
        /**
         * Must equal the key the home list uses for the recently played row.
         */
        private const val PLAYING = "item_playing"
    }
}
