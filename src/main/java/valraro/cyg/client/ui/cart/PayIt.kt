/*
 * Shows a payment sheet for one order and collects a six-digit numeric password through an
 * on-screen keypad, returning it as the activity result. initial fills in the order title and
 * price from the intent extras and presets a cancel result. It also installs endInput, which swaps
 * that result for the password and finishes. initPayView waits for layout, sizes a row of six
 * cells and calls drawOn, which stacks a transparent EditText over an ImageView redrawn with one
 * dot per digit. The keypad buttons edit that hidden field, and its text watcher redraws the dots
 * and calls endInput once six digits are present.
 */
package valraro.cyg.client.ui.cart

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.os.Handler
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.AppEvent
import valraro.cyg.client.support.activity.PageActivity

class PayIt : PageActivity() {
    override fun layout() = R.layout.payit

    private var hidePayView: () -> Unit = {}
    /**
     * Invoked by the text watcher in drawOn with the full six-digit text; it is a no-op until
     * initial assigns the real handler.
     */
    var endInput:(String)->Unit={}


    override fun lightStateBarOrNavigation() {}
    override fun initial() {
        Handler().post {
            slideEnable(false)
        }
        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        // Falls back to a fixed label when the caller passes no title; the price falls back to an
        // empty string.
        val name = intent.getStringExtra("title") ?: "示例商城"
        val price = intent.getStringExtra("price") ?: ""
        findViewById<TextView>(R.id.name).text = name
        findViewById<TextView>(R.id.orderPrice).text = price
        val content = findViewById<View>(R.id.content)
        val keyboard = findViewById<View>(R.id.keyboard)
        val payView = findViewById<View>(R.id.pay)

        val show: (View, Int) -> Unit = { it, y ->
            ObjectAnimator.ofFloat(it, "translationY", y.toFloat(), 0f).setDuration(300).start()
        }
        val hide: (View)->Unit = { it ->
            ObjectAnimator.ofFloat(it, "translationY", 0f, payView.height.toFloat()).setDuration(300).start()
        }
        hidePayView = {
            hide(content)
            hide(keyboard)
            Handler().postDelayed({
                payView.visibility = View.GONE
            }, 300)
        }

        // Preset result, so leaving through back or close reports payCancel=true; endInput
        // overwrites it with the password and payCancel=false just before finishing.
        setResult(AppEvent().msg,Intent().putExtra("payCancel",true))

        endInput={it->
            setResult(AppEvent().msg,Intent().putExtra("password",it).putExtra("payCancel",false))
            finish()
        }

        // The lambda runs inside box.post once the cell row exists. It first calls the reset
        // function handed over by initPayView to clear the field. Then it makes the sheet visible
        // and slides content and keyboard from below their laid-out positions to translationY 0
        // over 300 ms.
        initPayView {
            it()
            payView.visibility = View.VISIBLE
            show(content, content.bottom + content.height)
            show(keyboard, keyboard.height)
        }
    }

    @SuppressLint("SetTextI18n")
    private fun initPayView(next: ((() -> Unit) -> Unit)) {
        findViewById<View>(R.id.close).setOnClickListener {
            onBackPressed()
        }
        // Reads the same extras as initial but with different fallbacks: the title uses the
        // orderPrice string, and the price is formatted through R.string.price with "0" when
        // absent.
        val title = intent.getStringExtra("title") ?: getString(R.string.orderPrice)
        val price = getString(R.string.price, intent.getStringExtra("price") ?: "0")
        findViewById<TextView>(R.id.title).text = title
        findViewById<TextView>(R.id.price).text = price
        val box = findViewById<FrameLayout>(R.id.box)
        box.post {
            val ctx = box.context
            val cellRow = FrameLayout(ctx)
            cellRow.setBackgroundColor(Color.WHITE)
            box.addView(cellRow)
            (cellRow.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
            val max = box.width
            val maxHei = box.height
            // fit a row of six square cells into the box
            val wid = if (max > maxHei * 6) maxHei - 32 else max / 6 - 32
            cellRow.layoutParams.height = wid
            cellRow.layoutParams.width = wid * 6

            val input = drawOn(cellRow)

            // Shared by all keypad buttons: -1 means delete, any other value is inserted as a
            // digit at the cursor; the six-character LengthFilter set in drawOn drops a seventh
            // digit.
            val press: (Int) -> Unit = {
                if (it == -1) {
                    // Deletion goes through a DEL key event, so the EditText removes the character
                    // before the cursor as it would for a hardware key.
                    input.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                } else {
                    input.text.insert(input.selectionStart, "$it")
                }
            }

            findViewById<View>(R.id.num0).setOnClickListener {
                press(0)
            }
            findViewById<View>(R.id.num1).setOnClickListener {
                press(1)
            }
            findViewById<View>(R.id.num2).setOnClickListener {
                press(2)
            }
            findViewById<View>(R.id.num3).setOnClickListener {
                press(3)
            }
            findViewById<View>(R.id.num4).setOnClickListener {
                press(4)
            }
            findViewById<View>(R.id.num5).setOnClickListener {
                press(5)
            }
            findViewById<View>(R.id.num6).setOnClickListener {
                press(6)
            }
            findViewById<View>(R.id.num7).setOnClickListener {
                press(7)
            }
            findViewById<View>(R.id.num8).setOnClickListener {
                press(8)
            }
            findViewById<View>(R.id.num9).setOnClickListener {
                press(9)
            }
            findViewById<View>(R.id.del).setOnClickListener {
                press(-1)
            }

            next {
                // Runs before drawOn's posted block attaches the text watcher, so this clearing
                // does not redraw the dots; the DEL that follows has nothing left to remove.
                input.setText("")
                press(-1)
            }
        }
    }

    /**
     * Rebuilds the container as an ImageView with a transparent EditText above it and returns the
     * EditText at once, while the drawing and input setup wait for the container's next layout
     * pass.
     */
    private fun drawOn(container: FrameLayout): EditText {
        // INVISIBLE rather than GONE keeps the row laid out, so the posted block can read its size
        // while nothing is shown yet.
        container.visibility= View.INVISIBLE
        container.removeAllViews()
        val ctx = container.context
        val img = ImageView(ctx)
        container.addView(img)
        val input = EditText(ctx)
        container.addView(input)
        container.post {
            val wid = container.width
            val hei = container.height
            val paint = Paint()
            paint.isAntiAlias = true
            paint.color = 0xff333333.toInt()
            paint.strokeWidth = 4f
            paint.style = Paint.Style.FILL


            val black = Paint()
            black.isAntiAlias = true
            black.color = Color.BLACK
            black.strokeWidth = 12f

            // Redraws a fresh bitmap with n filled dots. It fills dark grey, fills white inset by
            // 2 pixels to leave a border, then draws five dividers at wid*i/6; with wid 888 they
            // fall at 148, 296, 444, 592 and 740.
            val draw: (Int) -> Unit = { n ->
                val bitmap = Bitmap.createBitmap(wid, hei, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawRoundRect(RectF(0f, 0f, wid.toFloat(), hei.toFloat()), 0f, 0f, paint)
                canvas.drawRoundRect(RectF(2f, 2f, wid.toFloat() - 2, hei.toFloat() - 2), 0f, 0f, paint.apply {
                    // apply changes the shared paint itself, which is why the next two lines
                    // restore its colour before the dividers are drawn.
                    color = Color.WHITE
                })
                paint.color = 0xff333333.toInt()
                paint.strokeWidth = 3f
                for (i in 1..5) {
                    canvas.drawLine((wid * i / 6).toFloat(), 0f, (wid * i / 6).toFloat(), hei.toFloat(), paint)
                }
                for (i in 0 until n) {
                    // Each dot is centred in cell i: with wid 888, cell 0 gives 0+74=74 and cell 2
                    // gives 296+74=370, at half the height with a 12-pixel radius.
                    canvas.drawCircle((wid * i / 6 + wid / 6 / 2).toFloat(), (hei / 2).toFloat(), 12f, black)
                }
                img.setImageBitmap(bitmap)
            }
            draw(0)


            input.inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            input.filters = arrayOf(InputFilter.LengthFilter(6))
            // The field stays fully transparent over the image, so the dots are the only visible
            // trace of what was entered.
            input.alpha = 0f
            input.addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {}
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    val len = s.toString().length
                    // The length filter keeps the text at six or fewer characters, so every change
                    // normally redraws the dots, including deletions.
                    if (len < 7) {
                        draw(len)
                    }
                    // Reaching exactly six characters hands the text to endInput, which sets the
                    // password result and finishes.
                    if (len == 6) {
                        endInput(input.text.toString())
                    }
                }
            })

            // Shown only after the first draw(0), so the row is not visible before its grid has
            // been drawn.
            container.visibility = View.VISIBLE
        }
        return input
    }


}
