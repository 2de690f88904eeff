/*
 * Keeps app flags and ids in one private SharedPreferences file named "KKGame", which is opened
 * from the application context on first use and shared by every method here. Boolean flags live
 * under fixed keys, except the update flag, whose key is the current date string; ids and the
 * channel are strings. putValue chooses the typed editor method by the value's runtime type, falls
 * back to a Java-serialized, URL-encoded string, and commits asynchronously with apply(). The
 * getters read back with fixed defaults, and a null string reads as "".
 */
package im.weshine.gamebox.utils

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import im.weshine.gamebox.KkApplication
import im.weshine.kkbase.util.DateUtils
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.Charset

object SPUtils {

    /**
     * Key for the login flag; hasLogin reads false until login() has run, because getBoolean
     * defaults to false.
     */
    private const val LOGIN = "login"

    private val sp: SharedPreferences by lazy {
        KkApplication.application.getSharedPreferences("KKGame", Context.MODE_PRIVATE)
    }

    private val gson: Gson by lazy {
        Gson()
    }

    fun hasLogin(): Boolean {
        return getBoolean(LOGIN)
    }

    fun login() {
        putValue(LOGIN, true)
    }

    fun loginOut() {
        putValue(LOGIN, false)
    }


    fun getUid(): String {
        return getString("uid", "")
    }

    fun putUid(uid: String) {
        putValue("uid", uid)
    }


    /**
     * The key is today's date string, so this is true only on a day when showedUpdate ran; on the
     * next day the new key is missing and reads false.
     */
    fun isUpdate(): Boolean {
        return getBoolean(DateUtils.getCurDate())
    }

    fun showedUpdate() {
        putValue(DateUtils.getCurDate(), true)
    }

    fun hasShowPermission(): Boolean {
        return getBoolean("permission")
    }

    fun showedPermission() {
        putValue("permission", true)
    }

    fun getKkId(): String {
        return getString("kk_id", "")
    }

    fun putKkid(id: String) {
        putValue("kk_id", id)
    }

    fun getChannel(): String {
        var channel = getString("channel", "")
        // An empty value means nothing is stored yet, so the first call computes the channel and
        // saves it, and later calls return the saved value; if the computed channel is also "",
        // the lookup repeats on every call.
        if (channel == "") {
            channel = getChannelFromGradle()
            putValue("channel", channel)
        }
        return channel
    }

    fun <T> putValue(
        name: String, value: T
    ) = with(sp.edit()) {
        // For example, putValue("uid", "abc") takes the String branch, while a non-primitive such
        // as a list reaches else and is stored as a serialized string.
        when (value) {
            is Long -> putLong(name, value)
            is String -> putString(name, value)
            is Int -> putInt(name, value)
            is Boolean -> putBoolean(name, value)
            is Float -> putFloat(name, value)
            else -> putString(name, serialize(value))
        }
    }.apply()

    /**
     * Defaults to "-1" unless the caller passes one; getUid and getKkId pass "", so a missing id
     * reads as empty.
     */
    @JvmStatic
    fun getString(key: String, default: String = "-1") = sp.getString(key, default) ?: ""

    @JvmStatic
    fun getBoolean(key: String, default: Boolean = false) = sp.getBoolean(key, default)

    @JvmStatic
    fun getInt(key: String, default: Int = -1) = sp.getInt(key, default)

    @JvmStatic
    fun getLong(key: String, default: Long = -1L) = sp.getLong(key, default)

    @JvmStatic
    fun getFloat(key: String, default: Float = -1f) = sp.getFloat(key, default)


    /**
     * Removes every key, including the login flag and the cached channel.
     */
    fun clearSP() {
        sp.edit().run {
            clear()
        }.apply()
    }

    fun clearSPWithKey(key: String) {
        sp.edit().run {
            remove(key)
        }.apply()
    }

    /**
     * The object must be Serializable or writeObject throws; ISO-8859-1 maps each byte to one
     * char, so the bytes survive the string step, and URL encoding stores them as plain text.
     */
    private fun <A> serialize(obj: A) = ByteArrayOutputStream().use { byteArrayOutputStream ->
        ObjectOutputStream(byteArrayOutputStream).use { objectOutputStream ->
            objectOutputStream.writeObject(obj)
            val serStr = byteArrayOutputStream.toString("ISO-8859-1")
            URLEncoder.encode(serStr, "UTF-8")
        }
    }

    /**
     * Reverses serialize by URL-decoding and turning the chars back into bytes with ISO-8859-1;
     * the cast to A is unchecked, so a type mismatch shows up only where the result is used.
     */
    private fun <A> deSerialization(str: String): A {
        val redStr = URLDecoder.decode(str, "UTF-8")
        val byteArrayInputStream = ByteArrayInputStream(
            redStr.toByteArray(
                Charset.forName("ISO-8859-1")
            )
        )
        return ObjectInputStream(byteArrayInputStream).use { objectInputStream ->
            objectInputStream.readObject() as A
        }
    }

}
