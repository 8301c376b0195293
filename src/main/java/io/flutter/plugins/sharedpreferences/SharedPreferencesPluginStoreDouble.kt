/*
 * Writes the double under a DataStore double key with that name, suspending until the edit
 * completes.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit

internal suspend fun SharedPreferencesPlugin.storeDouble(key: String, value: Double) {
    val preferencesKey = doublePreferencesKey(key)
    getSharedPreferencesDataStore(context).edit { it[preferencesKey] = value }
}
