package com.garnonex.pitcrewhub.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A car with its maker and the maker's country, stored in the car_info table.
 */
@Entity(tableName = "car_info")
data class CarInfoEntity(
    @PrimaryKey
    val id: Int,
    val name: String,
    val makerName: String,
    val countryName: String,
    val countryCode: String
)
