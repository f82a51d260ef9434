package valraro.cyg.client.ui.cate

internal object RequestCate3Pre : Function3<String, ArrayList<CateTab.CateItem>, (Boolean, String) -> Unit, kotlin.Unit> {
    /**
     * Ignores all arguments and never calls the (Boolean, String) callback.
     */
    override fun invoke(p1: String, p2: ArrayList<CateTab.CateItem>, p3: (Boolean, String) -> Unit) {

    }
}
