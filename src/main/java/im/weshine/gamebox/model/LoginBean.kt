/*
 * Carries the uid, token and expired value that ApiService.login returns.
 */
package im.weshine.gamebox.model

data class LoginBean(val uid: String, val token: String, val expired: Int)
