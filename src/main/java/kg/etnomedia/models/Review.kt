/*
 * Serializable review tied to a user and a video by id, with the full User embedded.
 */
package kg.etnomedia.models

import java.io.Serializable

data class Review(
    val id: Int,
    val user_id: Int,
    val video_id: Int,
    val text: String,
    val created_at: String,
    val user: User
): Serializable
