/*
 * Wraps Glide requests that are tied to an activity, and drops a request whose activity is already
 * closing. circle, circleBorder and round all go through shape. shape centre-crops the image to
 * the view and then applies Shape, a BitmapTransformation. Shape draws the cropped bitmap through
 * a shader onto a new bitmap, clipped to a circle or a rounded rectangle.
 */
package valraro.cyg.client.support.base

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.GlideDrawable
import com.bumptech.glide.request.target.SimpleTarget

/**
 * Image loading through Glide. Every call skips an activity that is finishing or destroyed.
 */
class GlideHelper {
    private fun alive(activity: Activity) = !activity.isDestroyed && !activity.isFinishing

    fun load(activity: Activity, url: String?, view: ImageView) {
        if (alive(activity)) Glide.with(activity).load(url).into(view)
    }

    fun load(activity: Activity, url: String?, view: ImageView, errorRes: Int, placeholderRes: Int) {
        if (alive(activity)) Glide.with(activity).load(url).error(errorRes).placeholder(placeholderRes).into(view)
    }

    fun load(activity: Activity, url: String?, target: SimpleTarget<GlideDrawable>) {
        if (alive(activity)) Glide.with(activity).load(url).into(target)
    }

    fun circle(activity: Activity, url: String?, view: ImageView) {
        // A radius of -1 selects the circle path, and a border of 0 draws no ring.
        shape(activity, url, view, Shape(activity, -1f, 0f))
    }

    /**
     * A circle with a 2 dp white ring.
     */
    fun circleBorder(activity: Activity, url: String?, view: ImageView) {
        shape(activity, url, view, Shape(activity, -1f, MyUtil().dp2px(activity, 2f).toFloat()))
    }

    fun round(activity: Activity, url: String?, view: ImageView) {
        // The default corner radius is 4 dp.
        round(activity, url, view, 4)
    }

    fun round(activity: Activity, url: String?, view: ImageView, radiusDp: Int) {
        // The Float overload of dp2px rounds to whole pixels: 4 dp at density 2.625 gives 10.5 +
        // 0.5, which becomes 11 px.
        shape(activity, url, view, Shape(activity, MyUtil().dp2px(activity, radiusDp.toFloat()).toFloat(), 0f))
    }

    private fun shape(activity: Activity, url: String?, view: ImageView, shape: Shape) {
        // CenterCrop runs first, so Shape gets a bitmap already cropped to the view's size.
        if (alive(activity)) Glide.with(activity).load(url).bitmapTransform(CenterCrop(activity), shape).into(view)
    }

    /**
     * A negative radius draws a circle from the centre square; border is the width of a white ring.
     */
    private class Shape(context: Context, private val radius: Float, private val border: Float) : BitmapTransformation(context) {
        override fun transform(pool: BitmapPool, source: Bitmap, outWidth: Int, outHeight: Int): Bitmap {
            val circle = radius < 0
            // In circle mode the side is the shorter edge, so a 300x200 source gives a 200x200
            // output.
            val w = if (circle) Math.min(source.width, source.height) else source.width
            val h = if (circle) w else source.height
            val out = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            val matrix = Matrix()
            // Shifts the shader so the centre square starts at the origin. For 300x200 the shift
            // is -50 across and 0 down. In rounded mode w and h equal the source size, so the
            // shift is 0.
            matrix.setTranslate(-(source.width - w) / 2f, -(source.height - h) / 2f)
            shader.setLocalMatrix(matrix)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG)
            paint.shader = shader
            val canvas = Canvas(out)
            if (circle) {
                canvas.drawCircle(w / 2f, h / 2f, w / 2f, paint)
                if (border > 0) {
                    val ring = Paint(Paint.ANTI_ALIAS_FLAG)
                    ring.style = Paint.Style.STROKE
                    ring.strokeWidth = border
                    ring.color = Color.WHITE
                    // The ring's radius is pulled in by half the stroke so the whole stroke stays
                    // inside the bitmap. A 6 px border on a 200 px circle is drawn at radius 97.
                    canvas.drawCircle(w / 2f, h / 2f, w / 2f - border / 2, ring)
                }
            } else {
                canvas.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), radius, radius, paint)
            }
            return out
        }

        /**
         * Glide uses this id as the cache key for the transformed result. It includes radius and
         * border, so different shapes of the same URL are cached apart.
         */
        override fun getId(): String = "GlideHelper.Shape($radius,$border)"
    }
}
