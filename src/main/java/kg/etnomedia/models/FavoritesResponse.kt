/*
 * Pairs a status and message with a MyFavoritesVideosResponse payload in data.
 */
package kg.etnomedia.models

data class FavoritesResponse(
        val status: Int,
        val message: String,
        val data: MyFavoritesVideosResponse
)
