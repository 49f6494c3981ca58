/*
 * Names the payment systems, each paired with a lowercase string value.
 */
package kg.etnomedia.enums

enum class PaySystem(val value: String) {
    BS("bs"),
    PAYBOX("paybox")
}
