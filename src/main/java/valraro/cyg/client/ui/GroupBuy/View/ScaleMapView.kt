/*
 * Draws a ring chart of three coloured arcs. setList stores the values, sums them into mTotal and
 * calls invalidate, and onDraw then turns each of the first three values into its share of 360
 * degrees, starting at the top and going clockwise.
 */
package valraro.cyg.client.ui.GroupBuy.View

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.Log
import android.view.View

class ScaleMapView constructor(context: Context,attr:AttributeSet?=null) : View(context,attr) {
    private var mFistColor = Color.parseColor("#0088ff")
    private var mSecondColor = Color.parseColor("#00B775")
    private var mThreeColor = Color.parseColor("#F66262")
    private var mPaint = Paint()

    init {
        mPaint.isAntiAlias = true//设置抗锯齿
        mPaint.isDither = true
        mPaint.style = Paint.Style.STROKE
        // The stroke is 60 px wide and centred on the arc path, so the 60 px inset used by drawArc
        // keeps it inside the view bounds.
        mPaint.strokeWidth = 60f
    }

    //待绘制数据和
    private var mTotal = 0.0
    /**
     * The list must hold at least three entries, because onDraw reads indexes 0 to 2 whenever the
     * list is set.
     */
    private var mList: List<Double>? = null

    override fun onDraw(canvas: Canvas) {
        var startAngle = -90f
        var sweepAngle = 0f
        if (mList != null) {
            for (i in 0..2) {
                when (i) {
                    0 -> {
                        mPaint.color = mFistColor
                        // sweepAngle holds the arc's end angle, not its length, so the real sweep
                        // passed on is sweepAngle - startAngle, which is share*360 - 1. With
                        // [1,1,2] (total 4), the first arc runs from -90 for 89 degrees.
                        sweepAngle = (mList!!.get(i) / mTotal * 360).toFloat() - 1 + startAngle
                        canvas.drawArc(60f, 60f, (width - 60).toFloat(), (height - 60).toFloat(), startAngle, sweepAngle - startAngle, false, mPaint)
                    }
                    1 -> {
                        mPaint.color = mSecondColor
                        sweepAngle = (mList!!.get(i) / mTotal * 360).toFloat() - 1 + startAngle
                        canvas.drawArc(60f, 60f, (width - 60).toFloat(), (height - 60).toFloat(), startAngle, sweepAngle - startAngle, false, mPaint)
                    }
                    2 -> {
                        mPaint.color = mThreeColor
                        sweepAngle = (mList!!.get(i) / mTotal * 360).toFloat() - 1 + startAngle
                        canvas.drawArc(60f, 60f, (width - 60).toFloat(), (height - 60).toFloat(), startAngle, sweepAngle - startAngle, false, mPaint)
                    }
                }
                // Starting one degree past the end leaves a 1-degree gap after each arc. In the
                // [1,1,2] example, the second arc starts at 0 and the third at 90, with a sweep of
                // 179.
                startAngle = sweepAngle + 1
            }
        }
    }

    /**
     * mTotal sums every entry, including any beyond the third, so the drawn shares are relative to
     * the whole list.
     */
    fun setList(list: List<Double>) {
        this.mTotal = 0.0
        this.mList = list
        mList?.let { it.forEach {
            this.mTotal = this.mTotal + it
            Log.e("lsz",it.toString())
        } }
        invalidate()
    }

}
