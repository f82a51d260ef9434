/*
 * Shows a page whose list holds one placeholder row saying no server center exists yet. The
 * initial hook wires the back button and title, and pads the header and list box by the top and
 * bottom values from addFitEvent. It then builds the single-row list and attaches a spring-back
 * effect to its recycler view.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView

class ServerCenter : PageActivity() {
    override fun layout(): Int = R.layout.mine_themepage

    override fun initial() {
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        val t = findViewById<TextView>(R.id.title)
        t.text = getString(R.string.serverCenter)
        val box = findViewById<FrameLayout>(R.id.listBox)
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0, 0)
            box.setPadding(0, 0, 0, bottom)
        }

        val controller = ListBuilder().single()
                .drawOn(box)
                .onLayout(R.layout.unfinish)
                .bind { view ->
                    val text = view.findViewById<TextView>(R.id.text)
                    text.text = getString(R.string.noServerCenterNow)
                }
                .build()
        // The spring-back binding needs the recycler view, which exists only after build().
        SpringBackView().bind(controller.recyclerView())
    }
}
