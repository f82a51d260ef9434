package valraro.cyg.client.ui.cate

/**
 * A no-op step; calling it changes nothing.
 */
internal object CateTabInitCateView11 : () -> Unit {
    override fun invoke() {
    }
}
