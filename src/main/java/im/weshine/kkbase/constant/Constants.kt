/*
 * Gathers shared values in one singleton object; every member is fixed except isOverFlow, a
 * mutable flag shared across the whole process.
 */
package im.weshine.kkbase.constant

object Constants {
    var isOverFlow = false
    const val login_nessary = 1
    const val UPDATE_APP = "kk_latest"

    const val CODE_FAILURE = 2        //返回失败
    const val CODE_SUCCESS = 200       //返回正确
    const val CODE_EXPIRED = 100099
    const val LOGIN_WECHAT = "YOUR_WECHAT_APP_ID"
    const val LOGIN_QQ = "YOUR_QQ_APP_ID"
    const val umeng_id = "YOUR_UMENG_APP_KEY"
    const val bugly_id = "YOUR_BUGLY_APP_ID"
    const val CODE_LOGIN_ERROR = 93001

    /**
     * The NETWORKTYPE values are plain vals rather than const, so Java code reads them through
     * getters on the object's instance, not as static constants.
     */
    val NETWORKTYPE_INVALID = 0
    //wap网络
    val NETWORKTYPE_WAP = 3
    //2G网络
    val NETWORKTYPE_2G = 4
    //3G网络
    val NETWORKTYPE_3G = 5
    //wifi网络
    val NETWORKTYPE_WIFI = 1
    val NETWORKTYPE_LIU = 2
    //KK相关渠道包
    const val kk_source_baoqu = "baoqu"
    const val kk_source_sdw = "sdw"
    const val webKKUrl = "url"
    const val gameId = "gameId"
    /**
     * UPDATE_NECESSARY and UPDATE_NOT_NECESSARY form a 1/0 pair.
     */
    const val UPDATE_NECESSARY =  1
    const val UPDATE_NOT_NECESSARY =  0
    const val HEADER = "header"
    const val BOTTOM = "bottom"
}
