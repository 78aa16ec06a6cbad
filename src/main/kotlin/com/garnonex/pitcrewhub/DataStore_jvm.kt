/*
 * Provides one Preferences DataStore for the JVM, saved as a file under a .pitcrewhub folder in
 * the user's home directory. The no-argument createDataStore builds that path and hands it to the
 * path-taking overload. The lazy instance calls it once, and dataStore and getDataStore both
 * return that shared instance.
 */
package com.garnonex.pitcrewhub

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/**
 * Lazy, so every read of dataStore shares one instance, created on first access.
 */
private val dataStoreInstance: DataStore<Preferences> by lazy {
    createDataStore()
}

/**
 * Each call builds a new DataStore over the same file, so shared access should go through
 * dataStore.
 */
fun createDataStore(): DataStore<Preferences> {
    return createDataStore(
        producePath = {
            val parentDir = File(System.getProperty("user.home"), ".pitcrewhub")
            if (!parentDir.exists()) parentDir.mkdirs()
            File(parentDir, "gt_sim_hub_data.preferences_pb").absolutePath
        }
    )
}

val dataStore: DataStore<Preferences>
    get() = dataStoreInstance

/**
 * The dataStore property already compiles to a JVM getter named getDataStore, so this function
 * needs a different JVM name to avoid a signature clash.
 */
@JvmName("sharedDataStore")
fun getDataStore(): DataStore<Preferences> = dataStore

fun createDataStore(producePath: () -> String): DataStore<Preferences> =
    PreferenceDataStoreFactory.create(produceFile = { File(producePath()) })
