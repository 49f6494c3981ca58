/*
 * Holds a user profile's id and first name; maturity_level may be null.
 */
package kg.etnomedia.models

import java.io.Serializable

data class Profile(
    val user_profile_id: Int,
    val first_name: String,
    val maturity_level: String?
): Serializable
