package com.garnonex.pitcrewhub.telemetry.model

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when any of these keys is absent.
 */
@Serializable
/**
 * Single news article entry. All fields are optional.
 */
data class GtNewsItemDto(
    val url: String? = null,
    val title: String? = null,
    val publishedDate: String? = null,
    val href: String? = null,
    val categoryName: String? = null,
)
