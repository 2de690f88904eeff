/*
 * Helpers for APK packages. They install a file through a package-installer intent, uninstall a
 * package, check installed packages and their update state, launch apps, read an archive's package
 * name, and read a channel name from a META-INF entry in the app's own APK. The file helpers
 * resolve names under DownloadManager.apkPath().
 */
package im.weshine.gamebox.utils

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import im.weshine.gamebox.download.DownloadManager
import im.weshine.kkbase.util.LogUtils
import java.io.File
import java.io.IOException
import java.util.zip.ZipFile

/**
 * These are the return values of appState: installed and current, installed with an older
 * versionCode, or not installed.
 */
const val app_install = 0
const val app_update = 1
const val app_uninstall = 2

fun Context.installApk(file: File) {
    val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
    val intent = Intent(Intent.ACTION_VIEW)
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        startActivity(intent)
    } else {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.setDataAndType(Uri.parse("file://${file.absolutePath}"),
            "application/vnd.android.package-archive")
        startActivity(intent)
    }
}

fun Context.uninstall(packageName: String) {
    val uri = Uri.parse("package:$packageName")
    startActivity(Intent(Intent.ACTION_DELETE, uri))
}


fun Context.hasApk(packageName: String): Boolean {
    val packageInfoList = packageManager.getInstalledPackages(0)
    for (pi in packageInfoList) {
        if (packageName == pi.packageName) {
            return true
        }
    }
    return false
}

fun Context.appState(packageName: String, code: Int): Int {
    val packageInfoList = packageManager.getInstalledPackages(0)
    for (pi in packageInfoList) {
        if (packageName == pi.packageName) {
            // For example, installed versionCode 5 with code 6 gives app_update, while installed 6
            // with code 6 gives app_install.
            return if (pi.versionCode < code) {
                app_update
            } else {
                app_install
            }
        }
    }
    return app_uninstall
}

fun fileExist(fileName: String): Boolean {
    return File("${DownloadManager.apkPath()}/$fileName").exists()
}

fun deleteFile(fileName: String) {
    val file = File("${DownloadManager.apkPath()}/$fileName")
    if (file.exists()) {
        file.delete()
    }
}

fun Context.getPackageName(filePath: String): String {
    val pm = packageManager
    val info = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES)
    // Returns an empty string when the archive at filePath can't be parsed.
    if (info != null) {
        val appInfo = info.applicationInfo
        LogUtils.e("info: ${appInfo.packageName}")
        return appInfo.packageName
    }
    return ""
}

fun Context.launchApp(pkgName: String) {
    val intent = packageManager.getLaunchIntentForPackage(pkgName)
    // Nothing is started when the package has no launch intent.
    intent?.let {
        startActivity(intent)
    }

}

fun Context.getChannelFromApk(channelPrefix: String): String {
    val sourceDir = applicationInfo.sourceDir
    val key = "META-INF/$channelPrefix"
    var channelEntry = ""
    var zf: ZipFile? = null
    try {
        zf = ZipFile(sourceDir)
        val entries = zf.entries()
        while (entries.hasMoreElements()) {
            val entry = entries.nextElement()
            val entryName = entry.name
            // Only the first entry whose name starts with the key is used.
            if (entryName.startsWith(key)) {
                channelEntry = entryName
                break
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
    } finally {
        if (zf != null) {
            try {
                zf.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    // Splitting on the prefix only checks that channelPrefix occurs in the name. The channel is
    // whatever follows META-INF/ plus the prefix. For example, prefix channel_ and entry
    // META-INF/channel_abc split into two parts, and substring(17) gives abc. When no entry
    // matches or the APK can't be read, the result is empty.
    val split = channelEntry.split(channelPrefix)
    var channel = ""
    if (split.size >= 2) {
        channel = channelEntry.substring(key.length)
    }
    return channel
}

fun getApkFile(fileName: String): File {
    return File("${DownloadManager.apkPath()}/$fileName")
}
