/*
 * No-argument callback with an empty body, so invoking it has no effect.
 */
package valraro.cyg.client.ui.cate

internal object EmptyShowCateView : Function0<kotlin.Unit> {
    override fun invoke() {}
}
