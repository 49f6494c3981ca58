/*
 * Wraps a status and message around one HomePageData payload.
 */
package kg.etnomedia.models

data class HomePageResponse(
        val status: Int,
        val message: String,
        val data: HomePageData
)
