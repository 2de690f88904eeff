package im.weshine.gamebox.utils

import android.content.Context
import com.bun.miitmdid.core.DeviceIdService

/**
 * Asks the device's id service for the OAID and hands it to [appIdsUpdater].
 */
class MiitHelper(private val appIdsUpdater: AppIdsUpdater) {

    fun interface AppIdsUpdater {
        fun onIdsValid(ids: String?)
    }

    fun getDeviceIds(context: Context) {
        // onIdsValid receives whatever the service returns, null included.
        DeviceIdService.requestOaid(context) { appIdsUpdater.onIdsValid(it) }
    }
}
