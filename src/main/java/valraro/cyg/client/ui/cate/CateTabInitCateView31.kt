package valraro.cyg.client.ui.cate

/**
 * A no-op step; calling it changes nothing.
 */
internal object CateTabInitCateView31 : () -> Unit {
    override fun invoke() {
    }
}
