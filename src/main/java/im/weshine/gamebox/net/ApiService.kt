/*
 * Declares the main API's endpoints as suspend Retrofit methods, each returning its payload
 * wrapped in BaseResponse. Retrofit builds the implementation at runtime, and RetrofitClient.api
 * is that instance, so every call uses its base URL, 30-second timeouts and SignInterceptor. Every
 * path starts with a slash, so Retrofit resolves it against the host root and drops any path
 * segment in the base URL.
 */
package im.weshine.gamebox.net

import im.weshine.gamebox.model.CodeBean
import im.weshine.gamebox.model.FlashGameBean
import im.weshine.gamebox.model.GameInfoBean
import im.weshine.gamebox.model.GameListBean
import im.weshine.gamebox.model.HomeBean
import im.weshine.gamebox.model.HomeGameBean
import im.weshine.gamebox.model.HomeHistoryBean
import im.weshine.gamebox.model.LoginBean
import im.weshine.gamebox.model.PersonalGameBean
import im.weshine.gamebox.model.ProfileBean
import im.weshine.gamebox.model.VersionBean
import im.weshine.gamebox.net.http.BaseResponse
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import java.util.HashMap

interface ApiService {

    @GET("/v1.0/user/code")
    suspend fun getLoginCode(@Query("type") type: Int, @Query("phone") phone: Long): BaseResponse<CodeBean>

    /**
     * Retrofit repeats the phonenum query parameter once for each array element, so two numbers
     * produce phonenum=a&phonenum=b.
     */
    @GET("/v1.0/user/login")
    suspend fun login(
        @Query("code") code: String,
        @Query("account") account: String,
        @Query("phonenum") phoneNum: Array<String>
    ): BaseResponse<LoginBean>

    @GET("/v1.0/user/logout")
    suspend fun loginOut(): BaseResponse<Any>

    @GET("/v1.0/game/index")
    suspend fun homeIndex(): BaseResponse<HomeBean>

    @GET("/v1.0/game/historylist")
    suspend fun historyList(): BaseResponse<List<HomeBean.HomePlayingBean>>

    /**
     * The nextStartPK cursor is sent as given, so callers pass the value needed to page through
     * the list.
     */
    @GET("/v1.0/extension/gamelist")
    suspend fun mainGameList(
        @Query("nextStartPK") nextStartPK: String): BaseResponse<HomeGameBean>

    @GET("/v1.0/sdw/historylist")
    suspend fun mainHistoryList(): BaseResponse<List<HomeHistoryBean>>

    @GET("/v1.0/extension/extmenu")
    suspend fun perGameList(): BaseResponse<PersonalGameBean>

    @GET("/v1.0/game/detail")
    suspend fun gameDetails(@Query("game_id") gameId: Int): BaseResponse<GameInfoBean>

    /**
     * album_id and offset always go out as integers, so offset paging starts at whatever the
     * caller passes.
     */
    @GET("/v1.0/game/albumgamelist")
    suspend fun gameList(@Query("album_id") albumId: Int, @Query("offset") offset: Int): BaseResponse<GameListBean>

    /**
     * Callers that omit detail send detail=0.
     */
    @GET("/v1.0/sdw/gamehall")
    suspend fun getFlashUrl(@Query("game_id") gameId: String, @Query("detail") detail: Int = 0): BaseResponse<FlashGameBean>

    @GET("/v1.0/version")
    suspend fun versionCheck(): BaseResponse<VersionBean>

    /**
     * Each map entry becomes one form field in a url-encoded POST body, while the GET below reads
     * the same path.
     */
    @FormUrlEncoded
    @POST("/v1.0/user/userinfo")
    suspend fun fixProfile(@FieldMap map: HashMap<String, String>): BaseResponse<ProfileBean>

    @GET("/v1.0/user/userinfo")
    suspend fun getProfile(): BaseResponse<ProfileBean>

    /**
     * The type field is sent as "baoqu" unless the caller overrides it.
     */
    @FormUrlEncoded
    @POST("/v1.0/game/record")
    suspend fun gameRecord(@Field("game_id") gameId: String, @Field("type") gameType: String = "baoqu"): BaseResponse<Any>
}
