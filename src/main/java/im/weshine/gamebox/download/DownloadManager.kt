package im.weshine.gamebox.download

import com.lzy.okgo.model.Progress
import com.lzy.okserver.OkDownload
import com.lzy.okserver.download.DownloadListener
import im.weshine.gamebox.KkApplication
import java.io.File

/**
 * The app's downloads, one per URL: each is saved as the URL's last path segment in apkPath(),
 * and its stored record carries the button's FileState in extra1.
 */
object DownloadManager {

    fun apkPath(): String {
        val app = KkApplication.application
        // Falls back to internal storage when getExternalFilesDir returns null because external
        // storage is unavailable.
        return (app.getExternalFilesDir("apk") ?: File(app.filesDir, "apk")).path
    }

    /** Starts or resumes the download of url; a finished one with its file on disk only reports onFinish. */
    fun addTask(url: String, listener: DownloadListener) {
        // init runs before each use, so no call depends on another having run first.
        OkDownload.init(KkApplication.application)
        // The URL is the tag that restoreTask and the other calls look up, so one URL maps to one
        // record.
        val task = OkDownload.request(url, url, File(apkPath()), url.substringAfterLast('/'))
        // updateTaskState stores nothing if no record exists yet.
        updateTaskState(url, FileState.DOWNLOADING)
        task.register(listener)
        task.start()
    }

    fun pauseTask(url: String) {
        updateTaskState(url, FileState.PAUSE)
        // Without a record there is nothing to pause, and the state write above stores nothing
        // either.
        restoreTask(url)?.let { OkDownload.restore(it).pause() }
    }

    /** The stored record of url's download, or null when there is none. */
    fun restoreTask(url: String): Progress? {
        OkDownload.init(KkApplication.application)
        return OkDownload.get(url)
    }

    /** Stores state with url's record; without a record nothing is stored. */
    fun updateTaskState(url: String, state: FileState) {
        val progress = restoreTask(url) ?: return
        progress.extra1 = state
        OkDownload.save(progress)
    }

    /** Drops url's record (and stops its download), keeping any file. */
    fun updateRemoveDB(url: String) {
        restoreTask(url)?.let { OkDownload.restore(it).remove(false) }
    }
}
