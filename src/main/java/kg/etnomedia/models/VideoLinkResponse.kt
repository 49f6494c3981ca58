/*
 * Pairs a status code and message with a list of file strings.
 */
package kg.etnomedia.models

data class VideoLinkResponse(
    val status: Int,
    val message: String,
    val files: List<String>
)
