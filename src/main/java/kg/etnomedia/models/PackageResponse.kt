/*
 * Carries a status and a message alongside a read-only List of Package entries.
 */
package kg.etnomedia.models

data class PackageResponse(
    val status: Int,
    val message: String,
    val data: List<Package>
)
