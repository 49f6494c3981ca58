@file:JvmName("BuyFragmentKt")

package kg.etnomedia.ui.buy

/**
 * Result key shared by both payment-result listeners in BuyFragment; the sender must use this
 * value.
 */
const val RK_BUY = "rk_buy"
