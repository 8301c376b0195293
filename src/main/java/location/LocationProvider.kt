/*
 * Publishes the device location as a LiveData under its own LocationId. The single shared instance
 * registers that LiveData with LocationRegistry when it is built. Once the application is created,
 * it picks GPS if fine permission is granted, or the network provider if only coarse permission
 * is, asks for updates on the main looper and seeds the value from the last known fix. Each update
 * becomes a Location; a disabled provider turns the value back to Unavailable.
 */
package location

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import app.livedata.MutableLiveData
import com.pelvirel.eventlayr.util.ApplicationLifecycle
import geo.location.LocationRegistry
import map.geometry.GeographicCoordinate
import map.geometry.Location
import map.geometry.LocationId
import map.geometry.MapLocatable

/**
 * The device's location, tracked under this id in [LocationRegistry]: a [Location] from Android's
 * location service, or [MapLocatable.Unavailable] without a fix or without the location permission.
 */
class LocationProvider private constructor() : LocationId(), LocationListener {
    private val location = MutableLiveData<MapLocatable>(MapLocatable.Unavailable)

    init {
        // This runs during construction, so the registry holds the LiveData before any update can
        // be posted to it.
        LocationRegistry.addLocation(this, location)
    }

    /** Asks the location service for updates on the main thread, when a location permission is granted. */
    private fun start(context: Context) {
        val provider = when {
            context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED -> LocationManager.GPS_PROVIDER
            context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED -> LocationManager.NETWORK_PROVIDER
            else -> return
        }
        val manager = context.getSystemService(LocationManager::class.java) ?: return
        // If the device lacks the chosen provider, no updates are asked for and the value stays
        // Unavailable.
        if (!manager.allProviders.contains(provider)) return
        // A minimum time of zero and a minimum distance of zero mean every fix the provider gives
        // is reported.
        manager.requestLocationUpdates(provider, 0L, 0f, this, Looper.getMainLooper())
        manager.getLastKnownLocation(provider)?.let { onLocationChanged(it) }
    }

    override fun onLocationChanged(location: android.location.Location) {
        // Bearing accuracy is read only on API 26 (O) and later; on older versions it is given as
        // 0.0.
        this.location.value = Location(
            GeographicCoordinate(location.latitude, location.longitude),
            location.accuracy.toDouble(),
            location.bearing.toDouble(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) location.bearingAccuracyDegrees.toDouble() else 0.0,
        )
    }

    override fun onProviderDisabled(provider: String) {
        location.value = MapLocatable.Unavailable
    }

    override fun toString() = "LocationProvider"

    companion object {
        private val shared: LocationProvider by lazy {
            LocationProvider().also { provider ->
                // The application's context comes from the app's lifecycle, at once if it is created.
                ApplicationLifecycle.addListener(object : ApplicationLifecycle.Listener {
                    override fun onApplicationCreated(applicationContext: Context) = provider.start(applicationContext)
                    override fun onApplicationStarted(applicationContext: Context) {}
                    override fun onApplicationStopped(applicationContext: Context) {}
                })
            }
        }

        /** The one device location, registered on first use. */
        @JvmStatic
        fun shared(): LocationProvider = shared
    }
}
