/*
 * Holds an auth reply: status code, message, email flag and user.
 */
package kg.etnomedia.models

data class AuthResponse(
    val emailStatus: Boolean,
    val status: Int,
    val message: String,
    val user: User
)
