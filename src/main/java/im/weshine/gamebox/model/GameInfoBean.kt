package im.weshine.gamebox.model

/**
 * Answer of /v1.0/game/detail. Read through getters; the field names are the JSON keys, spelling
 * included (udate_detail, dowload_path). version_code and size are strings ("12", "35.6MB").
 */
class GameInfoBean(
    private val game_name: String = "",
    private val game_introduce: String = "",
    private val game_desc: String = "",
    private val icon: String = "",
    private val tag: String = "",
    private val udate_detail: String = "",
    private val produce: String = "",
    private val play_group: String = "",
    private val version: String = "",
    private val version_code: String = "1",
    private val update_time: String = "",
    private val size: String = "",
    private val dowload_path: String = "",
    private val package_name: String = "",
    private val show_info: ShowInfoBean = ShowInfoBean()
) {
    /**
     * Plain getters over private fields. The private names must keep the JSON keys' spelling, or
     * those fields stay at their defaults.
     */
    fun getGame_name() = game_name
    fun getGame_introduce() = game_introduce
    fun getGame_desc() = game_desc
    fun getIcon() = icon
    fun getTag() = tag
    fun getUdate_detail() = udate_detail
    fun getProduce() = produce
    fun getPlay_group() = play_group
    fun getVersion() = version
    /**
     * Defaults to "1", not "", so a missing code still reads as a number. Compare after toInt: as
     * strings "10" sorts before "9".
     */
    fun getVersion_code() = version_code
    fun getUpdate_time() = update_time
    /**
     * Display text with its unit, e.g. "35.6MB", not a byte count.
     */
    fun getSize() = size
    fun getDowload_path() = dowload_path
    fun getPackage_name() = package_name
    fun getShow_info() = show_info

    /** Screenshots and videos; show_type "vertical" switches to the vertical layouts. */
    class ShowInfoBean(private val show_type: String = "", private val show_list: List<ShowListBean> = emptyList()) {
        fun getShow_type() = show_type
        fun getShow_list() = show_list

        /** file_type "mp4" for a video, anything else is an image. */
        data class ShowListBean(val file_type: String = "", val file_path: String = "")
    }
}
