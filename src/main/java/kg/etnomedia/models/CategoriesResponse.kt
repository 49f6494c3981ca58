/*
 * Wraps a reply carrying a status, message and list of categories.
 */
package kg.etnomedia.models

data class CategoriesResponse(
    val status: Int,
    val message: String,
    val categories: List<Category>
)
