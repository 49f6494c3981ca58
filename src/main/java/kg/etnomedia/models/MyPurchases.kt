/*
 * Holds the purchased videos as a mutable ArrayList of Video under data.
 */
package kg.etnomedia.models

data class MyPurchases(
    val data: ArrayList<Video>
)
