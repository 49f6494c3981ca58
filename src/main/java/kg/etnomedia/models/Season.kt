/*
 * One season: its own id and series id, a sequence number and its episode Videos. @Parcelize
 * generates the Parcelable code.
 */
package kg.etnomedia.models

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import java.io.Serializable

@Parcelize
data class Season(
    val season_id: Int,
    val series_id: Int,
    val sequence: Int,
    val episodes: List<Video>
): Serializable, Parcelable
