package valraro.cyg.client.ui.my

import android.content.Context

import valraro.cyg.client.ui.ConfirmMore

/**
 * What CancelOrderAction reads of the order it cancels: the order screen, its context, the pay id
 * and the confirm panel.
 */
internal class OrderToCancel(
    val order: MyOrder,
    val context: Context,
    val payId: String,
    val confirmMore: ConfirmMore
)
