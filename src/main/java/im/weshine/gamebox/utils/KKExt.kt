/*
 * Gathers device, app, network and screen information from the Android framework to build request
 * parameters and support layout. addParam and pingParam fill parameter maps from the version,
 * identifier and network helpers below, and kkSign turns such a map into an uppercase signature
 * using APPKEY and APPSECRET. The identifier helpers fall back to a hash that generateId stores
 * through SPUtils, so later calls return that same value. pingParam reads the file-level oaid,
 * which getOaid fills through a MiitHelper callback. Most helpers use KkApplication.application
 * and return an empty string or zero when a permission, service or lookup is missing.
 */
package im.weshine.gamebox.utils

import android.Manifest
import android.Manifest.permission.READ_PHONE_STATE
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.net.ConnectivityManager
import android.os.Build
import android.provider.Settings
import android.telephony.TelephonyManager
import android.telephony.gsm.GsmCellLocation
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager

import androidx.core.content.ContextCompat

import im.weshine.gamebox.KkApplication
import im.weshine.kkbase.constant.Constants

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.math.BigInteger
import java.net.NetworkInterface
import java.net.SocketException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections

import im.weshine.kkbase.util.LogUtils

const val APPKEY = "YOUR_APP_KEY"
const val APPSECRET = "YOUR_APP_SECRET"
/**
 * Cached result of getOaid: it stays empty until the MiitHelper callback stores an id, and once it
 * is non-empty getOaid skips the lookup.
 */
private var oaid = ""
/**
 * Builds the common parameter map. timestamp is milliseconds at call time, h is the hashed or
 * stored id from getAndroidId(context), a is the raw android_id setting or empty, i is the hashed
 * IMEI or empty, and access_token is the stored token or empty. The values are Long, Int and
 * String, and kkSign renders each through its toString form.
 */
fun addParam(): HashMap<String, Any> {
    val data = HashMap<String, Any>()
    data["s"] = "android"
    data["timestamp"] = System.currentTimeMillis()
    data["m"] = Build.MODEL
    data["h"] = getAndroidId(KkApplication.application)
    data["sv"] = Build.VERSION.RELEASE
    data["vc"] = getVersionCode()
    data["a"] =
        Settings.System.getString(KkApplication.application.contentResolver, "android_id") ?: ""
    data["b"] = Build.BRAND
    data["c"] =SPUtils.getChannel()
    data["v"] = getVersionName()
    data["i"] = getImei()
    data["access_token"] = SPUtils.getString("token","")
    return data
}

/**
 * Signs a parameter map. Entries are sorted by key and joined as key=value with & between them,
 * and the result is hashed with MD5. That hex digest is hashed again between APPKEY and APPSECRET,
 * with # as the separator. For example, {b=2, a=1} becomes a=1&b=2 before the first hash. The
 * result is 32 uppercase hex digits, or empty if MD5 is unavailable.
 */
fun kkSign(hashMap: HashMap<String, Any>): String {
    val list = hashMap.toSortedMap()
    var sb = StringBuilder()
    var num = 0
    list.entries.forEach {
        val key = it.key
        val value = it.value
        sb.append(key)
        sb.append("=")
        sb.append(value)
        // Counting entries puts the separator after every entry except the last; an empty map
        // hashes an empty string.
        if (++num != list.size)
            sb.append("&")
    }
    val k = mD5Encode(sb.toString())
    val p = mD5Encode(APPKEY + "#" + k + "#" + APPSECRET)
    return p.toUpperCase()
}

/**
 * Reads the versionCode of the running package; any lookup failure yields 0.
 */
fun getVersionCode(): Int {
    val pm = KkApplication.application.packageManager
    return try {
        val packageInfo =
            pm.getPackageInfo(KkApplication.application.packageName, 0)
        packageInfo.versionCode
    } catch (e: Exception) {
        0
    }
}

/**
 * Reads the versionName of the running package; any lookup failure yields an empty string.
 */
fun getVersionName(): String {
    val pm = KkApplication.application.packageManager
    return try {
        val packageInfo =
            pm.getPackageInfo(KkApplication.application.packageName, 0)
        packageInfo.versionName
    } catch (e: Exception) {
        ""
    }
}

/**
 * Returns the device IMEI, MD5-hashed unless encode is false. It returns empty when the telephony
 * service is absent, READ_PHONE_STATE is not granted, the SDK is Q or later, the SDK is below O,
 * or the IMEI is null.
 */
fun getImei(encode: Boolean = true): String {
    val mTelephonyManager =
        KkApplication.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager? ?: return ""
    if (ContextCompat.checkSelfPermission(KkApplication.application, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
        return ""
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        return ""
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && mTelephonyManager.imei != null)
        return if (encode) mD5Encode(mTelephonyManager.imei) else mTelephonyManager.imei
    return ""
}

/**
 * Falls back to getkkId when READ_PHONE_STATE is missing or the setting is null; otherwise it
 * returns the MD5 of the ANDROID_ID setting. Either way the result is a hex string.
 */
fun getAndroidId(context: Context): String {
    return if (ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.READ_PHONE_STATE
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        getkkId()
    } else {
        val imeiStatic = Settings.System.getString(
            context.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        imeiStatic?.let {
            mD5Encode(imeiStatic)
        } ?: getkkId()
    }
}

/**
 * Returns the stored id, creating and persisting one through generateId when the stored value is
 * empty, so later calls reuse the same id.
 */
fun getkkId(): String {
    return if (SPUtils.getKkId() == "") {
        generateId()
    } else {
        SPUtils.getKkId()
    }
}

/**
 * Joins the current time, package name, brand and model with &, stores the MD5 of that string,
 * then reads it back so the caller gets exactly what SPUtils holds.
 */
fun generateId(): String {
    val timestamp = System.currentTimeMillis()
    val packagename = KkApplication.application.packageName
    val brand = Build.BRAND
    val model = Build.MODEL
    val id = "$timestamp&$packagename&$brand&$model"
    SPUtils.putKkid(mD5Encode(id))
    return SPUtils.getKkId()
}

/**
 * Hashes the UTF-8 bytes of text and writes each byte as two lowercase hex digits, giving 32
 * characters. It returns empty if MD5 is unavailable.
 */
fun mD5Encode(text: String): String {
    return try {
        val instance = MessageDigest.getInstance("MD5")
        //摘要
        val digest = instance.digest(text.toByteArray())
        //摘要的结果转成十六进制字符串
        val sb = StringBuffer()
        for (b in digest) {
            //计算出得二进制可能是负数，我们负数提到正数，如果是正数则不变
            val s = Integer.toHexString(b.toInt() and 0xff)
            //对比低位的2个字符进行补0数
            if (s.length < 2) {
                sb.append("0")
            }
            sb.append(s)
        }
        sb.toString()
    } catch (e: NoSuchAlgorithmException) {
        e.printStackTrace()
        ""
    }
}

/**
 * Lists the permissions this package requests in its manifest. The result is null when none are
 * requested, and a NameNotFoundException propagates to the caller.
 */
@Throws(PackageManager.NameNotFoundException::class)
fun getAllPermission(context: Context): Array<String>? {
    return context.packageManager.getPackageInfo(
        context.packageName,
        PackageManager.GET_PERMISSIONS
    ).requestedPermissions
}

/**
 * Streams the file through MD5 in 1024-byte blocks. A non-file gives an empty string, and a
 * missing file throws from the FileInputStream constructor before the try is reached.
 */
@Throws(FileNotFoundException::class)
fun getFileMD5(file: File): String {
    if (!file.isFile) {
        return ""
    }
    val digest: MessageDigest
    val `in` = FileInputStream(file)
    val buffer = ByteArray(1024)
    var len: Int
    digest = try {
        val instance = MessageDigest.getInstance("MD5")
        len = `in`.read(buffer, 0, 1024);
        while (len != -1) {
            instance.update(buffer, 0, len)
            len = `in`.read(buffer, 0, 1024)
        }
        `in`.close()
        instance
    } catch (e: java.lang.Exception) {
        e.printStackTrace()
        return ""
    }
    // BigInteger drops leading zero digits, so the hex is padded back to 32 characters; a digest
    // starting with byte 0x0f prints without its first 0 and gets it back here.
    val bigInt = BigInteger(1, digest.digest())
    return bigInt.toString(16).padStart(32, '0')
}

//dp px
fun dp2px(context: Context, dpValue: Int): Int {
    // Adding 0.5 before truncating rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 +
    // 0.5 = 28.
    val scale: Float = context.resources.displayMetrics.density
    return (dpValue * scale + 0.5f).toInt()
}

fun px2dp(context: Context, pxValue: Int): Int {
    // Applies the same rounding in reverse: 28 px at density 2.75 gives about 10.18 + 0.5, which
    // truncates to 10.
    val scale: Float = context.resources.displayMetrics.density
    return (pxValue / scale + 0.5f).toInt()
}

/**
 * Returns NETWORKTYPE_WIFI when the active network is available and its type name is WIFI, and
 * NETWORKTYPE_LIU for any other available type. It returns NETWORKTYPE_INVALID when there is no
 * active network, the network is unavailable, or reading it throws.
 */
fun getNetworkType(): Int {
    var netType = Constants.NETWORKTYPE_INVALID
    val manager =
        KkApplication.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val info = manager.activeNetworkInfo
    if (info == null) {
        return netType
    }
    try {
        if (info.isAvailable) {
            LogUtils.e("type:" + info.typeName)
            netType =
                if (info.typeName == "WIFI") {
                    Constants.NETWORKTYPE_WIFI
                } else {
                    Constants.NETWORKTYPE_LIU
                }
        }
    } catch (e: Exception) {
        return Constants.NETWORKTYPE_INVALID
    }
    return netType
}

/**
 * True only when mobile network info exists and reports itself available; null info gives false.
 */
fun isMobile(): Boolean {
    val connectMgr =
        KkApplication.application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val mobNetInfo = connectMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
    return mobNetInfo?.isAvailable == true
}

/**
 * Looks up the framework status_bar_height dimension by name and returns its size in pixels.
 */
fun getStatusBarHeight(context: Context): Int {
    val resources = context.getResources()
    return resources?.getDimensionPixelSize(
        resources.getIdentifier(
            "status_bar_height",
            "dimen",
            "android"
        )
    ) ?: 0
}

/**
 * Reads the KK_CHANNEL meta-data string from the application info; returns empty when the key is
 * absent or the package is not found.
 */
fun getChannelFromGradle(): String {
    var channel = ""
    try {
        val info = KkApplication.application.packageManager.getApplicationInfo(
            KkApplication.application.packageName,
            PackageManager.GET_META_DATA
        )
        val mainKey = "KK_CHANNEL"
        val result = info.metaData.getString(mainKey)
        im.weshine.kkbase.util.LogUtils.e("Channel: " + info.metaData)
        im.weshine.kkbase.util.LogUtils.e("Channel: $result")
        if (result != null) {
            channel = result
        }
    } catch (e: PackageManager.NameNotFoundException) {
    }
    return channel
}

/**
 * getOaid runs first, but oaid is read as soon as the map is built, so o holds only what the
 * callback has stored by then and is empty until it has run. h is the hashed or stored id from
 * getAndroidId(context), while a is the unhashed value from getAndroidId().
 */
fun pingParam(): HashMap<String, Any> {
    getOaid()
    val data = HashMap<String, Any>()
    //  设备标识

    data["h"] = getAndroidId(KkApplication.application)
    //  app版本号 versionName
    data["v"] = getVersionName()
    // 数字版本号versionCode
    data["vc"] = getVersionCode()
    // 设备型号
    data["m"] = Build.MODEL
    // 渠道
    data["c"] = SPUtils.getChannel()
    // 用户uid
    data["uid"] = SPUtils.getUid()
    // IMEI
    data["i"] = getImei()
    // ANDROID_ID
    data["a"] = getAndroidId()

    //  mac地址
    data["mm5"] = getMacAddress()
    //  oaid
    data["o"] = oaid
    // 时间戳
    data["t"] = System.currentTimeMillis()
    return data
}

/**
 * Returns the ANDROID_ID setting unhashed, or empty when READ_PHONE_STATE is missing or the
 * setting is null. Unlike getAndroidId(context), it has no stored fallback.
 */
fun getAndroidId(): String {
    return if (ContextCompat.checkSelfPermission(
            KkApplication.application,
            Manifest.permission.READ_PHONE_STATE
        ) != PackageManager.PERMISSION_GRANTED
    ) {
        ""
    } else {
        val imeiStatic = Settings.System.getString(
            KkApplication.application.contentResolver,
            Settings.Secure.ANDROID_ID
        )
        imeiStatic ?: ""
    }
}

/**
 * Finds the interface named wlan0 and writes each hardware address byte as two uppercase hex
 * digits plus a colon, then drops the final colon, so six bytes give 17 characters. Returns empty
 * when wlan0 is absent or has no address, or when listing interfaces throws SocketException.
 */
fun getMacAddress(): String {
    try {
        val all: List<NetworkInterface?> =
            Collections.list(NetworkInterface.getNetworkInterfaces())
        for (nif in all) {
            if (nif != null && !TextUtils.isEmpty(nif.name) && "wlan0" == nif.name) {
                val macBytes = nif.hardwareAddress
                if (macBytes != null && macBytes.isNotEmpty()) {
                    val res1 = StringBuilder()
                    for (b in macBytes) {
                        res1.append(String.format("%02X:", b))
                    }
                    if (res1.isNotEmpty()) {
                        res1.deleteCharAt(res1.length - 1)
                    }
                    return res1.toString()
                }
            }
        }
        return ""
    } catch (e: SocketException) {
        e.printStackTrace()
        return ""
    }
}

/**
 * Starts the device id lookup only while oaid is empty; the callback writes the id it receives
 * into oaid.
 */
fun getOaid() {
    if (oaid != "") return
    val helper = MiitHelper(MiitHelper.AppIdsUpdater { id -> oaid = id!! })
    helper.getDeviceIds(KkApplication.application)
}


/**
 * Returns the telephony device id when READ_PHONE_STATE is granted; a missing service, a null id
 * or any exception yields empty.
 */
fun getDeviceId(): String {
    try {
        val mTelephonyManager =
            KkApplication.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?
                ?: return ""
        return if (ContextCompat.checkSelfPermission(KkApplication.application, READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            ""
        } else mTelephonyManager.deviceId ?: ""
    } catch (e: Exception) {

    }
    return ""
}

/**
 * 判断设备是否是平板
 */
fun isTabletDevice(context: Context): Boolean {
    // Masks out the screen size bits and treats LARGE and XLARGE as a tablet, since the size
    // constants increase with screen size.
    var screenLayout: Int = context.resources.configuration.screenLayout
    screenLayout = screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK
    return screenLayout >= Configuration.SCREENLAYOUT_SIZE_LARGE
}

/**
 * Returns the default display width in pixels: iW equal to 1 uses getMetrics, and any other value
 * uses getRealMetrics for the full physical width.
 */
fun getScreen(context: Context, iW: Int): Int {
    var width = 0

    val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val displayMetrics = DisplayMetrics()
    if (iW == 1) {
        windowManager.defaultDisplay.getMetrics(displayMetrics)//用于不包括状态栏的屏幕分辨率
        width = displayMetrics.widthPixels
    } else {
        windowManager.defaultDisplay.getRealMetrics(displayMetrics)
        width = displayMetrics.widthPixels
    }
    return width
}

fun getDpi(): Int {
    // Uses the system Resources, so the value comes from the device display rather than from any
    // one context's configuration.
    val displayMetrics = Resources.getSystem().displayMetrics
    return displayMetrics.densityDpi
}

/**
 * 获取运营商信息
 */
fun getIMSI(): String {
    // Returns the subscriber id when READ_PHONE_STATE is granted and empty otherwise; any
    // exception is printed and also yields empty.
    try {
        val telephonyManager =
            KkApplication.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        /*
  *getSubscriberId 获取手机信息，需要加上  <uses-permission
  *android:name="android.permission.READ_PHONE_STATE" /> 否则会报错如下：
  *Neither user 10923 nor current process has android.permission.READ_PHONE_STATE.
  */
        return if (ContextCompat.checkSelfPermission(
                KkApplication.application,
                Manifest.permission.READ_PHONE_STATE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ""
        } else telephonyManager.subscriberId
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return ""
}

/**
 * Maps the SIM operator code to 1, 2 or 3 for the listed codes and to 99 for any other non-empty
 * code; for example, 46003 gives 2. An empty or null code leaves 0.
 */
fun getNetOperator(context: Context): Int {
    val manager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val simOperatorStr = manager.simOperator //获取SIM卡运营商标识MCC/MNC mcc,mnc
    var operatorId = 0
    if (simOperatorStr != null) {
        operatorId = if (simOperatorStr.isNotEmpty()) {
            if (simOperatorStr == "46000" || simOperatorStr == "46002") {
                1 //移动
            } else if (simOperatorStr == "46003") {
                2 //电信
            } else if (simOperatorStr == "46001") {
                3 //联通
            } else {
                99 //不支持的运营商
            }
        } else {
            0 //未识别
        }
    }
    return operatorId
}

/**
 * Returns the GSM cell id as text when ACCESS_FINE_LOCATION is granted. A missing service, a null
 * location, or an exception such as a failed cast to GsmCellLocation gives empty.
 */
fun getCellId(): String {
    val telephonyManager =
        KkApplication.application.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager?

    if (telephonyManager != null) {
        if (ContextCompat.checkSelfPermission(
                KkApplication.application,
                Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
        ) {
            try {
                val location = telephonyManager.cellLocation as GsmCellLocation?
                return if (location != null) location.cid.toString() else ""
            } catch (e: Exception) {
                return ""
            }

        }
    }
    return ""
}
