/*
 * Adds up the byte lengths of all files under the internal cache folder, and under the external
 * one when it exists. The total is shown with one decimal in the largest unit it reaches, so 1536
 * bytes becomes "1.5KB". Clearing deletes everything inside each folder but keeps the folders
 * themselves.
 */
package valraro.cyg.client.support.base

import android.content.Context
import java.io.File
import java.util.Locale

/**
 * Size and clearing of the app's internal and external cache folders.
 */
object DataCleanManager {
    @JvmStatic
    fun getTotalCacheSize(context: Context): String {
        val size = cacheDirs(context).sumOf { dir -> dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } }
        return when {
            size < 1024 -> "${size}B"
            size < 1024 * 1024 -> String.format(Locale.US, "%.1fKB", size / 1024.0)
            size < 1024 * 1024 * 1024 -> String.format(Locale.US, "%.1fMB", size / 1024.0 / 1024.0)
            else -> String.format(Locale.US, "%.1fGB", size / 1024.0 / 1024.0 / 1024.0)
        }
    }

    @JvmStatic
    fun clearAllCache(context: Context) {
        cacheDirs(context).forEach { dir -> dir.listFiles()?.forEach { it.deleteRecursively() } }
    }

    /**
     * externalCacheDir can be null, for example when external storage is unavailable.
     * listOfNotNull drops it, so both callers then work on the internal folder alone.
     */
    private fun cacheDirs(context: Context): List<File> = listOfNotNull(context.cacheDir, context.externalCacheDir)
}
