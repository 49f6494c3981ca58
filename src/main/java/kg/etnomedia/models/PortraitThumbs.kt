/*
 * Holds one portrait thumbnail string, which Gson maps from the "240x360" key.
 */
package kg.etnomedia.models

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class PortraitThumbs(
    @SerializedName("240x360") val p360: String
): Serializable
