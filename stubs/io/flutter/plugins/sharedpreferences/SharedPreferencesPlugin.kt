// Stand-in for the shared_preferences_android Flutter plug-in: the context it is attached with and
// the preferences DataStore it keeps, from androidx.datastore.
package io.flutter.plugins.sharedpreferences

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import io.flutter.embedding.engine.plugins.FlutterPlugin
import java.io.File

class SharedPreferencesPlugin : FlutterPlugin {
    lateinit var context: Context

    /**
     * Keeps only the context; the real plug-in also sets up its Dart message channels here.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {}
}

private val dataStores = HashMap<File, DataStore<Preferences>>()

/** One DataStore per file, as DataStore requires. */
fun getSharedPreferencesDataStore(context: Context): DataStore<Preferences> = synchronized(dataStores) {
    val file = File(context.applicationContext.filesDir, "datastore/FlutterSharedPreferences.preferences_pb")
    dataStores.getOrPut(file) { PreferenceDataStoreFactory.create(produceFile = { file }) }
}
