/*
 * Two-int callback that ignores its arguments and passes "error" to MyUtil().log.
 */
package valraro.cyg.client.ui.cate

import valraro.cyg.client.support.base.MyUtil

internal object CateMoreLogger : Function2<Int, Int, kotlin.Unit> {
    override fun invoke(p1: Int, p2: Int) {
        MyUtil().log("error")
    }
}
