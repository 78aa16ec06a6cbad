package com.garnonex.pitcrewhub.about.model

/** One project that Pit Crew Hub builds on or credits, as listed in [OpenSourceCatalog]. */
data class OpenSourceReference(
    val id: String,
    val projectName: String,
    val author: String,
    val repositoryUrl: String,
    val licenseType: LicenseType,
    val licenseUrl: String? = null,
    val title: String,
    val description: String,
    val featuredItems: List<String> = emptyList(),
    val isFeatured: Boolean = false,
    val category: String
)
