/*
 * Wraps a status code and message around the purchased-videos payload.
 */
package kg.etnomedia.models

data class PurchasedResponse(
    val status: Int,
    val message: String,
    val data: MyPurchasedVideosResponse
)
