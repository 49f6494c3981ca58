/*
 * Tells a trailer apart from the full movie; no data attached.
 */
package kg.etnomedia.enums

enum class VideoType {
    TRAILER,
    MOVIE
}
