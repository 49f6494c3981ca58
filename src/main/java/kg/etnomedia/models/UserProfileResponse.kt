/*
 * Status and message wrapper whose single User sits under the field named users.
 */
package kg.etnomedia.models

data class UserProfileResponse(
    val status: Int,
    val message: String,
    val users: User
)
