package valraro.cyg.client.ui.cart
