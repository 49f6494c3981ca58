/*
 * Nests RelatedVideos under related_videos, so search results go through one more level.
 */
package kg.etnomedia.models

data class SearchVideos(
    val related_videos: RelatedVideos,
)
