/*
 * Status and message wrapper like UserProfileResponse, but the User sits under data.
 */
package kg.etnomedia.models

data class UserResponse(
    val status: Int,
    val message: String,
    val data: User
)
