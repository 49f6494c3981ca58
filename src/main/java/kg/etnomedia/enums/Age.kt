/*
 * Lists age ratings, each paired with a string code; NO_LIMIT has none.
 */
package kg.etnomedia.enums

enum class Age(value: String?) {
    NO_LIMIT(null),

    AGE_7("7_plus"),
    AGE_13("13_plus"),
    AGE_16("16_plus"),
    AGE_18("18_plus"),
}
