// Stand-in for the MSA device-id SDK (OAID): answers an advertising id derived from the device itself.
package com.bun.miitmdid.core

import android.content.Context
import android.provider.Settings
import java.security.MessageDigest
import java.util.UUID

object DeviceIdService {
    /**
     * Answers [listener] at once with the OAID: SHA-256 (hex, 32 chars) of the device's ANDROID_ID,
     * or of a random id stored on first use when the device has none.
     */
    fun requestOaid(context: Context, listener: (String?) -> Unit) {
        val seed = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?: context.getSharedPreferences("device_id", Context.MODE_PRIVATE).let { prefs ->
                prefs.getString("seed", null)
                    ?: UUID.randomUUID().toString().also { prefs.edit().putString("seed", it).apply() }
            }
        val digest = MessageDigest.getInstance("SHA-256").digest(seed.toByteArray())
        listener(digest.joinToString("") { "%02x".format(it) }.substring(0, 32))
    }
}
