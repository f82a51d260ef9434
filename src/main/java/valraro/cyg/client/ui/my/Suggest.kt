/*
 * Shows a feedback page whose only list item holds a text input and a send button. The header is
 * padded down by the bar height that addFitEvent reports. Input is capped at 120 characters, and
 * the button posts the text to the feedback endpoint through EasyPost. A local isSending flag
 * blocks repeat sends until the post callback runs. On success the page closes, and on failure a
 * toast shows the server's error text or a generic message.
 */
package valraro.cyg.client.ui.my

import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView
import valraro.cyg.client.support.web.EasyPost

class Suggest : PageActivity() {
    override fun layout() = R.layout.mine_themepage

    override fun initial() {
        // Kept as a named value because inside the TextWatcher object below, `this` refers to the
        // watcher, not the Activity that the toasts need.
        val activity = this
        findViewById<TextView>(R.id.title).text = getString(R.string.complaint)
        findViewById<View>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        // The first callback value is used as top padding for the header, so the header sits below
        // that bar.
        addFitEvent { barHeight, _ ->
            val head = findViewById<View>(R.id.head)
            head.setPadding(0, barHeight, 0, 0)
        }
        ListBuilder().single()
                .drawOn(findViewById(R.id.listBox))
                .onLayout(R.layout.mine_feedback)
                .bind {
                    val next = it.findViewById<Button>(R.id.next)
                    val input = it.findViewById<EditText>(R.id.input)

                    input.addTextChangedListener(object : TextWatcher {
                        override fun afterTextChanged(editable: Editable?) {}
                        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                            if (s != null && s.length > 120) {
                                MyUtil().toast(activity, getString(R.string.feedbackLimit))
                                val typed = input.text.toString()
                                // Typing past 120 characters cuts the text to its first 120, e.g.
                                // a 121-character paste becomes 120. Because 120 is within the
                                // limit, the setText call re-entering this listener does not
                                // truncate again.
                                val cut = typed.substring(0, 120)
                                input.setText(cut)
                                // setText puts the cursor back at the start, so it is moved to the
                                // end of the cut text to let typing continue where it was.
                                input.setSelection(input.text.length)
                            }
                        }
                    })
                    // Declared inside bind so the click listener captures it; it is true from the
                    // start of a post until that post's callback.
                    var isSending = false
                    next.setOnClickListener {
                        if (!isSending) {
                            val content = input.text.toString()
                            // An empty input only shows a prompt and sends nothing.
                            // Whitespace-only text counts as non-empty and is sent.
                            if (content.isNotEmpty()) {
                                isSending = true
                                next.text = getString(R.string.isSending)
                                EasyPost(this, "/api_app/client/submit_feedback")
                                        .add("content", content)
                                        .post { suc, err ->
                                            next.text = getString(R.string.send)
                                            when {
                                                suc -> {
                                                    input.setText("")
                                                    MyUtil().toast(activity, getString(R.string.sendSuc))
                                                    this.onBackPressed()
                                                }
                                                // With no error text from the post, a generic
                                                // failure message is shown; otherwise the error text
                                                // is put into the message.
                                                err.isEmpty() -> {
                                                    MyUtil().toast(activity, getString(R.string.sendFail))
                                                }
                                                else -> {
                                                    MyUtil().toast(activity, getString(R.string.sendFailWith, err))
                                                }
                                            }
                                            // Cleared only in the callback, so after any outcome
                                            // the button can send again.
                                            isSending = false
                                        }
                            } else {
                                MyUtil().toast(activity, getString(R.string.pls_input_content))
                            }
                        }
                    }
                }.build()
                .let { SpringBackView().bind(it.recyclerView()) }

    }

}
