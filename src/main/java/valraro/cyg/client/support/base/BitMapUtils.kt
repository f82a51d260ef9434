package valraro.cyg.client.support.base

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.net.URL

class BitMapUtils private constructor() {
    /**
     * Fetches the image on a worker thread and waits for it, so it can be called from the main
     * thread. A failed fetch gives a blank 1x1 bitmap.
     */
    fun returnBitMap(url: String): Bitmap {
        var bitmap: Bitmap? = null
        val worker = Thread {
            try {
                val connection = URL(url).openConnection()
                connection.connectTimeout = 5000
                connection.readTimeout = 5000
                connection.getInputStream().use { bitmap = BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
            }
        }
        worker.start()
        worker.join()
        return bitmap ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    }

    companion object {
        private val instance = BitMapUtils()

        @JvmStatic
        fun getInstance(): BitMapUtils = instance
    }
}
