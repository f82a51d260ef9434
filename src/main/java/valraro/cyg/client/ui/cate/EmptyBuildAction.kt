/*
 * A build step that ignores the frame it is given and does nothing.
 */
package valraro.cyg.client.ui.cate

import android.widget.FrameLayout

internal object EmptyBuildAction : (FrameLayout) -> Unit {
    override operator fun invoke(frame: FrameLayout) = Unit
}
