package im.weshine.gamebox.model

/**
 * The user's profile (/v1.0/user/userinfo); gender 1 is male.
 */
data class ProfileBean(
    val nickname: String = "",
    val avatar: String = "",
    val introduce: String = "",
    val gender: Int = 0,
    val birthday: String = "",
    val country: String = "",
    val province: String = "",
    val city: String = ""
)
