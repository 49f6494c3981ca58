/*
 * Keeps the series payload as an unparsed Gson JsonObject beside a status and message.
 */
package kg.etnomedia.models

import com.google.gson.JsonObject

data class SeriesResponse(
    val status: Int,
    val message: String,
    val series: JsonObject
)
