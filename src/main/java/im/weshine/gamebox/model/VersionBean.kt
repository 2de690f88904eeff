package im.weshine.gamebox.model

/**
 * Answer of /v1.0/version: is_update and is_force are 1 or 0; donload_url is the apk.
 */
data class VersionBean(
    val is_update: Int = 0,
    val is_force: Int = 0,
    val update_detail: String = "",
    val donload_url: String = ""
)
