/*
 * Pairs a numeric status with the User returned on restore.
 */
package kg.etnomedia.models

data class RestoreResponse(
    val status: Int,
    val user: User
)
