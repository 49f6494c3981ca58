/*
 * Sealed outcome: Success holds non-null data, while Error holds a Throwable and, being
 * Result<Nothing>, fits any Result type.
 */
package kg.etnomedia.models

sealed class Result<out T> {

    class Success<out T : Any>(val data: T) : Result<T>()
    class Error(val exception: Throwable) : Result<Nothing>()
}
