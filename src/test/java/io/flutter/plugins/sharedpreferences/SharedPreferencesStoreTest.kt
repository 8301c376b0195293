/*
 * Checks that numbers stored through the plug-in land in its preferences DataStore under typed
 * keys, read back from the store's first emitted snapshot.
 */
package io.flutter.plugins.sharedpreferences

import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SharedPreferencesStoreTest {
    @Test
    fun doubleAndIntStoredAndReadBack() = runBlocking {
        // Set by hand because nothing attaches the plug-in to an engine here.
        val plugin = SharedPreferencesPlugin().apply { context = RuntimeEnvironment.getApplication() }
        plugin.storeDouble("ratio", 0.75)
        // 1L shl 40 is 1,099,511,627,776, past Int's range, so only a full long survives the round
        // trip.
        plugin.storeInt("count", 1L shl 40)
        val stored = getSharedPreferencesDataStore(plugin.context).data.first()
        assertEquals(0.75, stored[doublePreferencesKey("ratio")]!!, 0.0)
        assertEquals(1L shl 40, stored[longPreferencesKey("count")])
    }
}
