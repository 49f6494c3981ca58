/*
 * Wraps a status and message around a list of Review objects.
 */
package kg.etnomedia.models

data class ReviewResponse(
    val status: Int,
    val message: String,
    val data: List<Review>
)
