/*
 * Pairs a summary message with a list of individual error strings.
 */
package kg.etnomedia.models

import java.io.Serializable

data class ErrorMessage(
        val message: String,
        val error: List<String>
) : Serializable
