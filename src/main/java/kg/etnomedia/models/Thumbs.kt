/*
 * Gson fills p260 from the JSON key "416x260"; original keeps its own name.
 */
package kg.etnomedia.models

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class Thumbs(
    val original: String,
    @SerializedName("416x260")
    val p260: String
) : Serializable
