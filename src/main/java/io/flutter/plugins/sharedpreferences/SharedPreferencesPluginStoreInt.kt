/*
 * Stores the value as a 64-bit Long under a DataStore long key, suspending until the edit
 * completes.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey

internal suspend fun SharedPreferencesPlugin.storeInt(key: String, value: Long) {
    val preferencesKey = longPreferencesKey(key)
    getSharedPreferencesDataStore(context).edit { it[preferencesKey] = value }
}
