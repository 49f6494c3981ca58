/*
 * Groups videos under a named category; Serializable, holding a concrete ArrayList.
 */
package kg.etnomedia.models

import java.io.Serializable
import java.util.ArrayList

data class Category(
    val category_id: Int,
    val category_name: String,
    val videos: ArrayList<Video>
) : Serializable
