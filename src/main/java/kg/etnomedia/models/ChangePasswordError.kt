/*
 * Carries one ErrorMessage under its errors field, serializable together with it.
 */
package kg.etnomedia.models

import java.io.Serializable

data class ChangePasswordError(
        val errors: ErrorMessage
) : Serializable
