/*
 * On click, opens the Search page through Pages; the clicked view is not used.
 */
package valraro.cyg.client.ui.index

import android.content.Context
import android.view.View
import valraro.cyg.client.support.activity.Pages
import valraro.cyg.client.ui.cate.Search

internal class SearchClick(val context: Context) : View.OnClickListener {
   override fun onClick(v: View?) {
      Pages(context, Search::class.java).open()
   }
}
