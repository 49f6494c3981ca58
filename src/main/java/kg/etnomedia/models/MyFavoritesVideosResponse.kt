/*
 * Puts MyFavorites under my_list, so the favorite videos sit one level deeper.
 */
package kg.etnomedia.models

data class MyFavoritesVideosResponse(
    val my_list: MyFavorites
)
