/*
 * Declares an Android service that cannot be bound, since onBind returns null.
 */
package im.weshine.gamebox.ui.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

class DownloadService:Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
