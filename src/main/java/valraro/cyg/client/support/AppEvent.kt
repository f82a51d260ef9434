/*
 * Integer codes 600 to 609, one per app event, read from an instance.
 */
package valraro.cyg.client.support

class AppEvent{
    val event=600
    val update=601
    val close=602
    val closeAll=603
    val clearPage=604
    val upgrade=605
    val msg=606
    val info=607
    val goCart=608
    val cartBack=609

}
