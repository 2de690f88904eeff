package im.weshine.gamebox.model

/**
 * Answer of /v1.0/sdw/gamehall: the page to open, the hall or one game in it.
 */
data class FlashGameBean(val sdw_url: String = "")
