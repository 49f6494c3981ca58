/*
 * Holds the details of a payment order and is Serializable through java.io; only pay_code may be
 * null.
 */
package kg.etnomedia.models

import java.io.Serializable

data class Order(
    val paybox_url: String,
    val pg_redirect_url: String,
    val pg_payment_id: String,
    val order_id: String,
    val result: Int,
    val pay_code: String?
): Serializable
