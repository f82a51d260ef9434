/*
 * Sends a goods request for one category through the tab's requestCate3Pre function and routes the
 * reply: success parses the message into SafeJson, failure runs the error callback.
 */
package valraro.cyg.client.ui.cate

import valraro.cyg.client.support.base.SafeJson

internal class CateGoodsRequest(private val tab: CateTab, private val doSucc: (SafeJson, MutableList<CateTab.CateItem>) -> Unit, private val doError: () -> Unit) : (String, ArrayList<CateTab.CateItem>) -> Unit {
    override fun invoke(category: String, list: ArrayList<CateTab.CateItem>) {
        tab.requestCate3Pre(category, list) { succ, msg ->
            if (succ) {
                val js = SafeJson().load(msg)
                // The caller's own list is passed on, so parsed goods land in it in place.
                doSucc(js, list)
            } else {
                doError()
            }
        }
    }
}
