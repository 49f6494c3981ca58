/*
 * Holds a mutable ArrayList of Video items as the related-videos payload.
 */
package kg.etnomedia.models

import java.util.ArrayList

data class RelatedVideos(
    val data: ArrayList<Video>,
)
