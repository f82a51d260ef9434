/*
 * Stores each array it is invoked with into the shared reference, replacing whatever that
 * reference held before.
 */
package valraro.cyg.client.ui.cart

import kotlin.jvm.internal.Ref

class BuildContent : (Array<String>) -> Unit{
    private val contentData: Ref.ObjectRef<Array<String>>

    constructor(contentData: Ref.ObjectRef<Array<String>>) {
        this.contentData = contentData
    }

    override fun invoke(p1: Array<String>) {
        contentData.element = p1
    }
}
