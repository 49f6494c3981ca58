/*
 * A named series with its seasons, passable as Parcelable through @Parcelize or as Serializable.
 */
package kg.etnomedia.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

@Parcelize
data class Series(
    val series_id: Int,
    val series_name: String,
    val seasons: List<Season>
): Serializable, Parcelable
