/*
 * Describes a package by its id, an integer price and a description, and is Serializable through
 * java.io.
 */
package kg.etnomedia.models

import java.io.Serializable

data class Package(
    val package_id: Int,
    val pkg_price: Int,
    val pkg_desc: String
): Serializable
