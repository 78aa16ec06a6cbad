/*
 * Lists license kinds, each with a display label and a copyleft flag; only GPL_V3 sets the flag
 * true.
 */
package com.garnonex.pitcrewhub.about.model

enum class LicenseType(
    val displayName: String,
    val isCopyleft: Boolean = false
) {
    PUBLIC_REFERENCE("Public Reference (Attribution)", isCopyleft = false),
    GPL_V3("GNU GPL v3.0", isCopyleft = true),
    APACHE_2("Apache License 2.0", isCopyleft = false),
    MIT("MIT License", isCopyleft = false)
}
