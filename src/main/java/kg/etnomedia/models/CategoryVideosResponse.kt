/*
 * Pairs a status and message with videos kept as a raw, unparsed Gson JsonObject.
 */
package kg.etnomedia.models

import com.google.gson.JsonObject

data class CategoryVideosResponse(
        val status: Int,
        val message: String,
        val videos: JsonObject
)
