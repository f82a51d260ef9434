/*
 * Callbacks for how a share request ended: cancelled, succeeded, or failed with a message.
 */
package valraro.cyg.client.wxshare

interface OnResponseListener {
    fun onCancel()
    fun onSuccess()
    fun onFail(message: String)
}
