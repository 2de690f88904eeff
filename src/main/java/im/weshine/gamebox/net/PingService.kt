/*
 * Declares GET requests to the ping host through PingClient.api, each fetching a .gif path whose
 * query parameters describe an app or game event. Responses pass through PingClient's Gson
 * converter as BaseResponse<Any>, so callers get no typed payload back.
 */
package im.weshine.gamebox.net

import im.weshine.gamebox.net.http.BaseResponse
import retrofit2.http.GET
import retrofit2.http.Query

interface PingService {
    // pv
    @GET("/ma_app_show.gif")
    suspend fun enterApp(@Query("man") man: Int): BaseResponse<Any>

    //pv
    @GET("/ma_app_quit.gif")
    suspend fun exitApp(): BaseResponse<Any>

    /**
     * All three values are sent as strings exactly as passed, including the refer value.
     */
    @GET("/gm_item_view.gif")//pv
    suspend fun launchGame(
        @Query("gameid") gameId: String,
        @Query("gametype") gameType: String,
        @Query("refer") refer: String
    ): BaseResponse<Any>

    //点击
    @GET("/gm_miniitem_view.gif")
    suspend fun miniClick(
        @Query("gameid") gameId: String,
        @Query("gamename") gameName: String
    ): BaseResponse<Any>

    @GET("/gm_miniitem_time.gif")
    suspend fun miniTime(
        @Query("gameid") gameId: String,
        @Query("time") duration: Int
    ): BaseResponse<Any>

    // 游戏软件包下载完成
    @GET("/gm_apkitem_downfinish.gif")
    suspend fun apkDownloaded(@Query("gameid") gameId: Int): BaseResponse<Any>

    // 游戏软件包安装
    @GET("/gm_apkitem_install.gif")
    suspend fun apkInstall(@Query("gameid") gameId: Int): BaseResponse<Any>
}
