package im.weshine.gamebox.utils

import android.content.Context
import com.bumptech.glide.Glide
import java.io.File

/**
 * Size and clearing of Glide's image cache (its default disk cache folder under cacheDir).
 */
class GlideCacheUtil private constructor() {

    private var listener: GlideClearCacheListener? = null

    interface GlideClearCacheListener {
        fun complete()
    }

    fun setGlideClearCacheListener(listener: GlideClearCacheListener) {
        this.listener = listener
    }

    // e.g. "1.25M"
    fun getCacheSize(context: Context): String {
        // Sums file sizes recursively. A missing folder walks as empty and gives "0.00M".
        val bytes = File(context.cacheDir, "image_manager_disk_cache").walk().filter { it.isFile }.sumOf { it.length() }
        // E.g. 1310720 bytes / 1024 / 1024 = 1.25, giving "1.25M". Uses the default locale, so
        // some locales show "1,25M".
        return String.format("%.2fM", bytes / 1024f / 1024f)
    }

    // Call on the main thread: memory is cleared here, the disk cache on a background thread,
    // after which the listener is told (on that thread).
    fun clearImageAllCache(context: Context) {
        val glide = Glide.get(context)
        glide.clearMemory()
        Thread {
            glide.clearDiskCache()
            listener?.complete()
        }.start()
    }

    companion object {
        /**
         * One shared instance, so the listener set last is the one every clear reports to.
         */
        private val instance = GlideCacheUtil()

        fun getInstance() = instance
    }
}
