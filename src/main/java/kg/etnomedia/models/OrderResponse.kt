/*
 * Pairs a status code and a message with a single Order in data.
 */
package kg.etnomedia.models

data class OrderResponse (
    val status: Int,
    val message: String,
    val data: Order
)
