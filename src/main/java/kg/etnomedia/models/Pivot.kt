/*
 * Links a video id to a cast id as a Serializable pair of integers.
 */
package kg.etnomedia.models

import java.io.Serializable

data class Pivot(val videoid: Int, val cast_id: Int): Serializable
