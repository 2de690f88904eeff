/*
 * Holds the msg text that ApiService.getLoginCode wraps in its response.
 */
package im.weshine.gamebox.model

data class CodeBean(val msg: String)
