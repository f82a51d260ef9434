package valraro.cyg.client.wxapi

/**
 * Carries the WeChat pay result from WXPayEntryActivity back to the payment that set [event].
 */
object WxPayNext {
    var event: Result = Result { }

    fun interface Result {
        fun end(success: Boolean)
    }
}
