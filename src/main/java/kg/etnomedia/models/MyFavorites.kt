/*
 * Wraps a mutable ArrayList of Video items as the favorites data.
 */
package kg.etnomedia.models

data class MyFavorites(
    val data: ArrayList<Video>
)
