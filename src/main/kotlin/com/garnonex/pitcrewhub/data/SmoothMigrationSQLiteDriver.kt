/*
 * Wraps another SQLite driver so that opening a database holding saved_laps or player_profile also
 * runs ensureStintAndRaceTablesAndColumns on the new connection.
 */
package com.garnonex.pitcrewhub.data

import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteDriver
import androidx.sqlite.driver.bundled.BundledSQLiteDriver

class SmoothMigrationSQLiteDriver(
    private val delegate: SQLiteDriver = BundledSQLiteDriver()
) : SQLiteDriver {
    override fun open(fileName: String): SQLiteConnection {
        val conn = delegate.open(fileName)
        try {
            // A database with neither table skips the step.
            if (conn.hasTable("saved_laps") || conn.hasTable("player_profile")) {
                conn.ensureStintAndRaceTablesAndColumns()
            }
        } catch (e: Exception) {
            println("SmoothMigrationSQLiteDriver: warning while ensuring tables/columns: ${e.message}")
        }
        return conn
    }

    override val hasConnectionPool: Boolean
        get() = delegate.hasConnectionPool
}
