/*
 * Wraps a reply whose videos stay an unparsed Gson JsonObject.
 */
package kg.etnomedia.models

import com.google.gson.JsonObject

data class CastVideosResponse(
    val status: Int,
    val message: String,
    val videos: JsonObject
)
