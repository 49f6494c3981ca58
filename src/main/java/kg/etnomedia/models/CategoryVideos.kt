/*
 * Holds one video's details, thumbnails, rating and categories; as Serializable it can pass
 * through Java serialization, which also needs Thumbs, PortraitThumbs and Category to be
 * serializable.
 */
package kg.etnomedia.models

import java.io.Serializable

data class CategoryVideos(
        val videoid: Int,
        val title: String,
        val tags: String,
        val short_description: String,
        val description: String,
        val trailer: String?,
        val duration: String,
        val thumbs: Thumbs,
        val portrait_thumbs: PortraitThumbs,
        val logo: String,
        val rating: Float,
        val rated_by: String,
        val film_crew: String,
        val categories: List<Category>
) : Serializable {

}
