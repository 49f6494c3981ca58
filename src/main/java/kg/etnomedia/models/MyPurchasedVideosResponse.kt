/*
 * Puts MyPurchases under my_purchases, so the purchased videos sit one level deeper.
 */
package kg.etnomedia.models

data class MyPurchasedVideosResponse(
    val my_purchases: MyPurchases
)
