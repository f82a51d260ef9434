/*
 * Handles a search click: with no market stored in the shared reference it shows the no-market
 * toast, otherwise it opens the Search page.
 */
package valraro.cyg.client.ui.cate

import android.content.Context
import android.view.View

import kotlin.jvm.internal.Ref

import valraro.cyg.client.R
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.support.base.MyUtil

internal class NoMarketSearchClick(
    private val market: Ref.ObjectRef<String>,
    private val c: Context,
) : View.OnClickListener {
    override fun onClick(it: View?) {
        if (market.element == "") {
            MyUtil().toast(c, c.getString(R.string.noMarketSelect))
        } else {
            Pages(c, Search::class.java).open()
        }
    }
}
