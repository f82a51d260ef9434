/*
 * Click listener that shows the item's disable_reason text from its JSON as a toast, whichever
 * view was clicked.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.view.View
import valraro.cyg.client.support.base.MyUtil
import valraro.cyg.client.support.base.SafeJson

internal class GoodPopDisabledReasonClick(private val context: Context, private val data: SafeJson) : View.OnClickListener
{
	override fun onClick(p0: View?) {
		MyUtil().toast(context, data.s("disable_reason"))
	}
}
