package valraro.cyg.client.ui.index

import android.content.Context
import valraro.cyg.client.support.activity.BaseActivity

/**
 * A section of the market home; its binders reach the page through outer.outer.
 */
class ShowMarketSectionBinder(val outer: ShowMarketBuild, val context: Context, val activity: BaseActivity)
