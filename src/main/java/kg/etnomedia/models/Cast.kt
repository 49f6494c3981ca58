/*
 * Holds one cast member plus a Pivot; Serializable, so Pivot must be too.
 */
package kg.etnomedia.models

import java.io.Serializable

data class Cast(
    val cast_id: Int,
    val name: String,
    val date_added: String,
    val gender: String,
    val cast_avatar: String,
    val pivot: Pivot,
) : Serializable
