/*
 * Serializable user account record; email, phone and subscription may be null, while profile is a
 * var and can be replaced after construction.
 */
package kg.etnomedia.models

import java.io.Serializable

data class User(
    val avatar: String,
    val category: Int,
    val country: String,
    val email: String?,
    val level: Int,
    val userid: Int,
    val username: String,
    val usr_status: String,
    val phone: String?,
    val token: String,
    var profile: List<Profile>,
    val subscription: Subscription?
) : Serializable
