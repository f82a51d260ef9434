package valraro.cyg.client.ui.Listener

/**
 * Told when a login on LoginActivity succeeds.
 */
interface LoginListener {
    fun onLogin()
}
