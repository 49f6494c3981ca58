/*
 * Search reply: status, message, then videos nested as SearchVideos, then RelatedVideos.
 */
package kg.etnomedia.models

data class SearchVideosResponse(
    val status: Int,
    val message: String,
    val videos: SearchVideos,
)
