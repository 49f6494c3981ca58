/*
 * Describes each payment method for display: a title, a short description and a drawable resource
 * id for its icon.
 */
package kg.etnomedia.enums

import kg.etnomedia.R

enum class PaymentMethod(val title: String, val desc: String, val icon: Int) {
    CARD("Банковские карты", "VISA, MasterCard, Maestro, Элкарт", R.drawable.pay_visa),
    PAY24("Pay24", "Терминал оплаты", R.drawable.pay_pay24),

    /**
     * Declaration order sets ordinal and values() order, so cards and Pay24 come first.
     */
    MBANK("MBank online", "Мобильный банкинг", R.drawable.pay_mbank),
    OMONEY("O!Деньги", "Электронный кошелек", R.drawable.pay_omoney),
    ELSOM("Элсом", "Электронный кошелек", R.drawable.pay_elsom),
    BALANCE("Balance", "Мобильное приложение", R.drawable.pay_balance),
    UMAI("Умай", "Терминал оплаты", R.drawable.pay_umai),
    ONOI("Оной", "Терминал оплаты", R.drawable.pay_onoi),
}
