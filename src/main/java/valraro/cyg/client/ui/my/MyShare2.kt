/*
 * Shows a share page that is not built yet: it wires the back button and the title, then draws one
 * list item from the unfinish layout with the functionLater text, and gives its list a spring-back
 * scroll.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView

class MyShare2: PageActivity(){
    override fun layout(): Int {
        return R.layout.mine_themepage
    }

    override fun initial() {

        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }

        findViewById<TextView>(R.id.title).text = getString(R.string.share)

        val layout = findViewById<FrameLayout>(R.id.listBox)

        // The insets are split: top pads the head and bottom pads the list.
        addFitEvent { top, bottom ->
            findViewById<View>(R.id.head).setPadding(0, top, 0,0)
            layout.setPadding(0, 0, 0, bottom)
        }

        val controller =
            ListBuilder().single().drawOn(layout)
                .onLayout(R.layout.unfinish)
                .bind {
                    val text = it.findViewById<TextView>(R.id.text)
                    text.setText(getString(R.string.functionLater))
                }
                .build()

        // SpringBackView is bound only after build(), once the controller's RecyclerView exists.
        SpringBackView().bind(controller.recyclerView())

    }
}
