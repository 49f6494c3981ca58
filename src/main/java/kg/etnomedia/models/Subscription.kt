/*
 * Serializable record of a user's subscription period, with dates kept as plain strings.
 */
package kg.etnomedia.models

import java.io.Serializable

data class Subscription(
    val subscription_id: Int,
    val userid: Int,
    val start_date: String,
    val end_date: String,
    val package_name: String
) : Serializable
