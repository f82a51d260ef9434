/*
 * Stateless Android helpers that each work only from the context, view or text passed in. The one
 * piece of shared state is lastToast in the companion. It is shared by every MyUtil instance, and
 * toastOne cancels and replaces it on each call.
 */
package valraro.cyg.client.support.base

import android.content.Context
import android.graphics.Typeface
import android.os.SystemClock
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.TextView
import android.widget.Toast

class MyUtil {
    fun toast(context: Context, msg: String) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    }

    /**
     * Cancels the toast this method showed last, so quick repeats don't queue up.
     */
    fun toastOne(context: Context, msg: String) {
        lastToast?.cancel()
        // Uses the application context, so the toast held in the companion does not keep an
        // activity alive.
        lastToast = Toast.makeText(context.applicationContext, msg, Toast.LENGTH_SHORT).apply { show() }
    }

    fun log(msg: String?) {
        // toString() turns null into "null", so Log.i always gets a string.
        Log.i("MyUtil", msg.toString())
    }

    /**
     * Rounds to the nearest pixel: 2 dp at density 2.75 gives 5.5 + 0.5, which becomes 6. The
     * overload below returns the unrounded Float, and the argument type picks between them: 2f
     * gives an Int, 2 gives a Float.
     */
    fun dp2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()

    fun dp2px(context: Context, dp: Int): Float = dp * context.resources.displayMetrics.density

    fun width(context: Context): Int = context.resources.displayMetrics.widthPixels

    fun height(context: Context): Float = context.resources.displayMetrics.heightPixels.toFloat()

    fun setStartDrawable(view: TextView, res: Int) {
        // "Relative" means the drawable goes on the start side, which follows the layout
        // direction. setTopDrawable uses absolute placement instead.
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(res, 0, 0, 0)
    }

    fun setTopDrawable(view: TextView, res: Int) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, res, 0, 0)
    }

    fun closeKeyboard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }

    @Suppress("DEPRECATION")
    fun packageCode(context: Context): Int = context.packageManager.getPackageInfo(context.packageName, 0).versionCode

    fun newTypeFaceStyleString(text: String, typeface: Typeface): CharSequence {
        val span = SpannableString(text)
        // Only the typeface's style, such as bold or italic, is applied as a span. The font family
        // is not.
        span.setSpan(StyleSpan(typeface.style), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    /**
     * True when money >= enough; text that is not a number counts as 0.
     */
    fun compareMoney(money: String, enough: String): Boolean =
        (money.trim().toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO) >= (enough.trim().toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO)

    /**
     * Replaces the view's click listener: a second tap within 300 ms runs action.
     */
    fun setDoubleClickEvent(view: View, action: () -> Unit) {
        // Each listener has its own last time, held in the lambda. -1 means no first tap is
        // waiting.
        var last = -1L
        view.setOnClickListener {
            val now = SystemClock.uptimeMillis()
            if (last >= 0 && now - last < 300) {
                // Reset after firing, so a third quick tap starts a new pair instead of firing
                // again.
                last = -1L
                action()
            } else {
                last = now
            }
        }
    }

    companion object {
        private var lastToast: Toast? = null
    }
}
