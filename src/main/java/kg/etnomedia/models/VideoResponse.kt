/*
 * Carries a status code and message together with a nested VideoByIdResponse that holds the
 * videos.
 */
package kg.etnomedia.models

data class VideoResponse(
    val status: Int,
    val message: String,
    val videos: VideoByIdResponse
)
