/*
 * Holds one car's usage count and whole-number percentage, with its maker and country.
 */
package com.garnonex.pitcrewhub.gtstats

data class MetaCarUsage(
    val carName: String,
    val makerName: String,
    val countryName: String,
    val countryCode: String,
    val count: Int,
    val percentage: Int
)
