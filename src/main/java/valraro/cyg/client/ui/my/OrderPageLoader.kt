/*
 * Requests one page of the client's orders for the state given by index. It passes the success
 * flag and message straight to the caller's callback.
 */
package valraro.cyg.client.ui.my

import android.content.Context

import valraro.cyg.client.support.web.EasyPost

internal class OrderPageLoader(
    private val context: Context,
    private val index: Int
) : (Int, (suc: Boolean, msg: String) -> Unit) -> Unit {
    override fun invoke(page: Int, next: (suc: Boolean, msg: String) -> Unit) {
        EasyPost(context, "/api_app/client/get_client_orders")
            .add("state", index.toString())
            .add("page", page.toString())
            .post(next)
    }
}
