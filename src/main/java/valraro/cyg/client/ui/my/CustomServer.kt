/*
 * Online customer-service page that only shows a placeholder: a list whose one bound layout,
 * R.layout.unfinish, displays the noCustomServerNow text. The back button and the inset padding
 * for the header and list box follow the other profile pages.
 */
package valraro.cyg.client.ui.my

import android.view.View
import android.widget.FrameLayout
import android.widget.TextView

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.PageActivity
import valraro.cyg.client.support.view.ListBuilder
import valraro.cyg.client.support.view.SpringBackView

class CustomServer : PageActivity() {

    override fun initial() {
        findViewById<View>(R.id.back).setOnClickListener { onBackPressed() }
        findViewById<TextView>(R.id.title).text = getString(R.string.onlineServer)
        val contain = findViewById<FrameLayout>(R.id.listBox)
        addFitEvent { statusHeight, navHeight ->
            findViewById<View>(R.id.head).setPadding(0, statusHeight, 0, 0)
            contain.setPadding(0, 0, 0, navHeight)
        }
        // The list is drawn into listBox, and its RecyclerView gets SpringBackView's spring-back
        // scrolling.
        val list = ListBuilder().single()
        val recyclerView = list.drawOn(contain).onLayout(R.layout.unfinish)
                .bind { item ->
                    item.findViewById<TextView>(R.id.text).text = getString(R.string.noCustomServerNow)
                }.build().recyclerView()
        SpringBackView().bind(recyclerView)
    }

    /**
     * Reuses mine_themepage, which supplies the back, title, head and listBox views used above.
     */
    override fun layout(): Int {
        return R.layout.mine_themepage
    }
}
