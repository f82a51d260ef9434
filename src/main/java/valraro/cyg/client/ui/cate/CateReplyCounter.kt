/*
 * Counts down outstanding replies in a shared IntRef and, once none remain, posts to the tab's
 * handler to clear the requesting flag and show categories.
 */
package valraro.cyg.client.ui.cate

import kotlin.jvm.internal.Ref

internal class CateReplyCounter(private val tab: CateTab, private val needRequest: Ref.IntRef) : () -> Unit {
    /**
     * Synchronized so concurrent calls on this instance cannot lose a decrement.
     */
    @Synchronized
    override fun invoke() {
        needRequest.element--
        if (needRequest.element <= 0) {
            // Clamped at zero, so later extra calls still land here and post again.
            needRequest.element = 0
            tab.handler.post {
                tab.requestingCate2 = false
                val needGoto = if (tab.toGotoID == "") 0 else {
                    var position = 0
                    val count = tab.data.size
                    // The last matching index wins, and no match leaves 0; for ids [a, b, a] with
                    // target a, position is 2.
                    for (i in 0 until count) {
                        if (tab.data[i].id == tab.toGotoID) {
                            position = i
                        }
                    }
                    position
                }
                tab.showCateMore(needGoto, 0)
            }
        }
    }

}
