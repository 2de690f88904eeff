package im.weshine.gamebox.download

import android.Manifest
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import im.weshine.gamebox.utils.getApkFile
import im.weshine.gamebox.utils.installApk
import im.weshine.kkbase.base.BaseActivity
import im.weshine.kkbase.util.toast

/**
 * An activity that downloads the app's update: addTask asks for the storage permission when it is
 * missing and calls startTask once it is granted.
 */
abstract class BaseDownloadActivity : BaseActivity() {

    /**
     * Request code that ties the permission answer back to addTask.
     */
    private val STORAGE_CODE = 112

    abstract fun startTask()

    fun addTask() {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(permission), STORAGE_CODE)
        } else {
            startTask()
        }
    }

    /**
     * Only the storage request is handled. An empty grantResults, as from an interrupted request,
     * counts as refused and shows the toast.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == STORAGE_CODE) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startTask()
            } else {
                toast("权限不足")
            }
        }
    }

    /** Installs the apk that DownloadManager saved for url. */
    fun installApk(url: String) {
        // The file name is the URL's last path segment, as DownloadManager saves it; e.g.
        // ".../a/game.apk" gives "game.apk".
        installApk(getApkFile(url.substringAfterLast('/')))
    }
}
