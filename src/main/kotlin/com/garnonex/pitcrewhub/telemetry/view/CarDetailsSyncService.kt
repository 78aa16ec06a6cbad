/*
 * Loads the bundled car, maker and country CSV resources, joins them into one record per car and
 * stores those records through the car DAO. syncIfNeeded first counts the data lines in cars.csv
 * and returns early when the database already holds that many cars, unless forced. A mutex taken
 * with tryLock lets only one sync run at a time; a second caller returns at once rather than
 * waiting. parseCsv and parseCsvLine turn each file into rows of trimmed columns, which the join
 * reads by position.
 */
package com.garnonex.pitcrewhub.telemetry.view

import com.garnonex.pitcrewhub.data.CarInfoEntity
import com.garnonex.pitcrewhub.data.getAppDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import org.jetbrains.compose.resources.ExperimentalResourceApi
import fendedex.composeapp.generated.resources.Res

@OptIn(ExperimentalResourceApi::class)
object CarDetailsSyncService {
    private val syncLock = Mutex()

    suspend fun syncIfNeeded(force: Boolean = false) {
        withContext(Dispatchers.IO) {
            val dao = getAppDatabase().carInfoDao()

            // Count the data lines in cars.csv
            val carsCheckText = try {
                // A missing or unreadable file gives empty text and a count of 0, which the check
                // below never treats as already synced.
                Res.readBytes("files/cars.csv").decodeToString()
            } catch (e: Exception) { "" }
            val carsCountLines = carsCheckText.split(Regex("\\r?\\n"))
                .filter { it.trim().isNotEmpty() && !it.startsWith("ID,") }
            val carsLinesCount = carsCountLines.size

            // Example: three data lines and three stored cars return here; with force set, or with
            // a zero count, the sync always proceeds.
            if (!force && dao.getCarCount() == carsLinesCount && carsLinesCount > 0) {
                return@withContext // Already synced successfully, and DB matches
            }

            // Prevent multiple simultaneous syncs
            if (!syncLock.tryLock()) return@withContext

            try {
                val carsText = Res.readBytes("files/cars.csv").decodeToString()
                val makersText = Res.readBytes("files/maker.csv").decodeToString()
                val countriesText = Res.readBytes("files/country.csv").decodeToString()

                val carsLines = parseCsv(carsText)
                val makersLines = parseCsv(makersText)
                val countriesLines = parseCsv(countriesText)

                // Map Countries ID -> Pair(Name, Code)
                val countryMap = countriesLines.associate { row ->
                    val id = row.getOrNull(0)?.toIntOrNull() ?: -1
                    val name = row.getOrNull(1) ?: "Unknown"
                    val code = row.getOrNull(2) ?: "un"
                    id to Pair(name, code)
                }

                // Map Makers ID -> Pair(Name, CountryID)
                val makerMap = makersLines.associate { row ->
                    val id = row.getOrNull(0)?.toIntOrNull() ?: -1
                    val name = row.getOrNull(1) ?: "Unknown"
                    val countryId = row.getOrNull(2)?.toIntOrNull() ?: -1
                    id to Pair(name, countryId)
                }

                // Insert Cars into Database
                val entities = carsLines.mapNotNull { row ->
                    val id = row.getOrNull(0)?.toIntOrNull() ?: return@mapNotNull null
                    val name = row.getOrNull(1) ?: "Unknown"
                    val makerId = row.getOrNull(2)?.toIntOrNull() ?: -1

                    val (makerName, countryId) = makerMap[makerId] ?: Pair("Unknown", -1)
                    val (countryName, countryCode) = countryMap[countryId] ?: Pair("Unknown", "un")

                    CarInfoEntity(
                        id = id,
                        name = name,
                        makerName = makerName,
                        countryName = countryName,
                        countryCode = countryCode
                    )
                }

                // An empty result skips the DAO call entirely.
                if (entities.isNotEmpty()) {
                    dao.insertCars(entities)
                }
            } catch (e: Exception) {
                // Errors are only logged, and the finally block still releases the lock, so a
                // later call can retry.
                println("Error syncing car details: ${e.message}")
            } finally {
                syncLock.unlock()
            }
        }
    }

    // Splits text into rows of columns, skipping blank lines and header rows
    private fun parseCsv(text: String): List<List<String>> {
        return text.split(Regex("\\r?\\n"))
            .mapNotNull { line ->
                val trimmed = line.trim()
                if (trimmed.isEmpty()) null else {
                    val cols = parseCsvLine(trimmed)
                    // A row counts as a header only when its first column is exactly "ID".
                    if (cols.getOrNull(0) == "ID") null else cols // Exclude Headers
                }
            }
    }

    // Quote-aware line parser
    private fun parseCsvLine(line: String): List<String> {
        val result = mutableListOf<String>()
        val cur = StringBuilder()
        var inQuotes = false
        for (i in line.indices) {
            val c = line[i]
            // Quote characters only switch the comma handling and are not kept, so a,"b,c",d
            // yields [a, b,c, d].
            if (c == '"') {
                inQuotes = !inQuotes
            } else if (c == ',' && !inQuotes) {
                result.add(cur.toString().trim())
                cur.setLength(0)
            } else {
                cur.append(c)
            }
        }
        // The last field is added after the loop, so a trailing comma produces an empty final
        // column.
        result.add(cur.toString().trim())
        return result
    }
}
