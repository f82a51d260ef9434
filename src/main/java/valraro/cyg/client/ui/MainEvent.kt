package valraro.cyg.client.ui

/**
 * What the tabs may ask of the main screen.
 */
class MainEvent(
    val fit: ((Int, Int) -> Unit) -> Unit,
    val checkPermission: () -> Unit,
    val toPage0: () -> Unit,
    val gotoCate: (String) -> Unit,
    val gotoMsgTab: (String) -> Unit,
    val setCartNum: (Int) -> Unit,
    val setMsgNum: (Int) -> Unit,
    val isLogin: () -> Boolean
)
