package com.garnonex.pitcrewhub.league.model

import kotlinx.serialization.Serializable

// Country info data class
@Serializable
data class CountryInfo(
    val code: String,
    val name: String
)
