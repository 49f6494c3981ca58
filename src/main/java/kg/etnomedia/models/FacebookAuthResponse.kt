/*
 * Pairs an integer status with the User object held in data.
 */
package kg.etnomedia.models

data class FacebookAuthResponse(
        val status: Int,
        val data: User
)
