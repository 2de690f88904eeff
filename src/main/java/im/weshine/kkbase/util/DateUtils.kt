/*
 * Formats and parses dates with a new SimpleDateFormat for each call, so no formatter is shared
 * between threads; each parse throws ParseException when the text does not match its pattern.
 */
package im.weshine.kkbase.util

import java.text.SimpleDateFormat
import java.util.Date

/**
 * 时间工具类:
 *
 */
object DateUtils {
    val currentDate: String
        @JvmStatic
        get() = Date().toString()

    /**
     * 获取当前时间
     */
    fun getCurDate(): String =
            SimpleDateFormat("yyyy-MM-dd").format(Date(System.currentTimeMillis()))

    @JvmOverloads
    fun getCurDate(str: String, format: String = "yyyy年MM月dd日"): Date =
            SimpleDateFormat(format).parse(str)

    /**
     * Returns epoch milliseconds as a decimal string; input must match the pattern exactly,
     * including the two spaces after 日.
     */
    fun dateToStamp(str: String): String {
        return SimpleDateFormat("yyyy年MM月dd日  HH时mm分ss秒SSS毫秒").parse(str).time.toString()
    }

    /**
     * @param format "yyyy.MM.dd G 'at' HH:mm:ss z"
     */
    fun stampToDate(s: String, format: String): String =
            SimpleDateFormat(format).format(Date(s.toLong()))
}
