/*
 * Enlarges the spacer views around a scroll item: the top spacer grows by item.paddingTop, and the
 * bottom spacer grows by however much the item falls short of item.paddingBox.
 */
package valraro.cyg.client.support.view

import android.util.Log
import android.view.View
import kotlin.jvm.internal.Ref

internal class ScrollItemBuildRunnable(
        private val item: ListBuilder.ScrollItem,
        private val topView: View,
        private val bottomView: View,
        private val itemView: Ref.ObjectRef<View>) : Runnable {
    override fun run() {
        topView.post {
            topView.apply {
                layoutParams.height += item.paddingTop
                requestLayout()
            }
        }
        bottomView.post {
            // This is posted so that the height is read on a later UI-thread turn, after pending
            // layout.
            itemView.element.post {
                val height = item.paddingBox - itemView.element.height
                bottomView.apply {
                    if (layoutParams != null) {
                        // For example, with paddingBox 500 and an item height of 320, this adds
                        // 180, while a taller item adds 0.
                        layoutParams.height +=  if (height > 0) {
                            height
                        } else {
                            0
                        }
                    }
                    requestLayout()
                }
                Log.e("TagX", height.toString())
            }
        }

    }

}
