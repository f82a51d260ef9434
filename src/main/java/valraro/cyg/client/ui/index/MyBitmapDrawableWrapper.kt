package valraro.cyg.client.ui.index

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import com.bumptech.glide.load.resource.drawable.GlideDrawable

/**
 * Draws the bitmap over its bounds and the icon on top of it, in a square two thirds of the
 * smaller side, centred at the top.
 */
class MyBitmapDrawableWrapper(activity: Activity, private val icon: GlideDrawable?, bitmap: Bitmap) :
        BitmapDrawable(activity.resources, bitmap) {

    override fun onBoundsChange(bounds: Rect) {
        super.onBoundsChange(bounds)
        val side = Math.min(bounds.width(), bounds.height()) * 2 / 3
        val left = bounds.left + (bounds.width() - side) / 2
        icon?.setBounds(left, bounds.top, left + side, bounds.top + side)
    }

    override fun draw(canvas: Canvas) {
        super.draw(canvas)
        icon?.draw(canvas)
    }
}
