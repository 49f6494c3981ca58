/*
 * Carries only a numeric status code and a message text, with no payload.
 */
package kg.etnomedia.models

data class OTPResponse (
    val status: Int,
    val message: String
)
