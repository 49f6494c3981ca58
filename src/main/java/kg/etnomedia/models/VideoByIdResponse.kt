/*
 * Wraps a list of Video objects, and VideoResponse nests it as videos.
 */
package kg.etnomedia.models

data class VideoByIdResponse(
    val video_by_id: List<Video>
)
