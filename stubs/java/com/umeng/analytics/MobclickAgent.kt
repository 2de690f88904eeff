// Stand-in for the Umeng analytics SDK's MobclickAgent: records pages and events in memory.
package com.umeng.analytics

import android.content.Context

object MobclickAgent {
    /** One call: the method's name and its arguments (a Context as its class name). */
    data class Record(val method: String, val args: List<String>)

    /**
     * Absent in the real SDK, which reports remotely.
     */
    val records = mutableListOf<Record>()

    fun onPageStart(page: String) { records.add(Record("onPageStart", listOf(page))) }

    fun onPageEnd(page: String) { records.add(Record("onPageEnd", listOf(page))) }

    fun onResume(context: Context) { records.add(Record("onResume", listOf(context.javaClass.name))) }

    fun onPause(context: Context) { records.add(Record("onPause", listOf(context.javaClass.name))) }

    fun onEvent(context: Context, eventId: String) {
        records.add(Record("onEvent", listOf(context.javaClass.name, eventId)))
    }
}
