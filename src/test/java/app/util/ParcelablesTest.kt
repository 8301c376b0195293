/*
 * Round-trips the location-request and status Parcelables through a Parcel, comparing the
 * non-static fields of the original and the copy by reflection. It also checks that
 * FusedLocationClient's orientation request fails with an ApiException in this environment.
 */
package app.util

import android.os.Binder
import android.os.IInterface
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.common.internal.ClientIdentity
import com.google.android.gms.location.DeviceOrientationRequest
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.tasks.TaskCompletionSource
import java.lang.reflect.Modifier
import java.util.concurrent.Executor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ParcelablesTest {
    /** The object's fields, a binder interface as its binder. */
    private fun fields(value: Any): List<Any?> =
        value.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) }
            .map { field -> field.isAccessible = true; field.get(value).let { if (it is IInterface) it.asBinder() else it } }

    /**
     * Fails if the reader consumes a different number of bytes than the writer produced, or if any
     * field of the copy differs from the original. Only declared fields of the concrete class are
     * compared, and binder interfaces are compared by the binder they wrap.
     */
    private fun assertReadBack(value: Parcelable, creator: Parcelable.Creator<*>) {
        val parcel = Parcel.obtain()
        value.writeToParcel(parcel, 0)
        parcel.setDataPosition(0)
        val read = creator.createFromParcel(parcel)!!
        // Reading must end exactly where the writing ended. A field read twice or skipped moves
        // the position away from dataSize.
        assertEquals(parcel.dataSize(), parcel.dataPosition())
        assertEquals(fields(value), fields(read))
        // recycle runs only when both assertions pass.
        parcel.recycle()
    }

    @Test
    fun requestsAndStatusReadBackWhatTheyWrite() {
        val request = LocationRequest.Builder(LocationRequest.PRIORITY_HIGH_ACCURACY, 1000).build()
        // Every field holds a non-default value, so a field the writer drops or the reader
        // misplaces would show.
        val internal = LocationRequestInternal(request, listOf(ClientIdentity(7, "app")), true, true, true, true, "tag", 5000)
        assertReadBack(LocationRequestInternal.create(null, request), LocationRequestInternal.CREATOR)
        assertReadBack(internal, LocationRequestInternal.CREATOR)
        assertReadBack(LocationUpdateRequest(1, internal, Binder(), Binder(), null, Binder(), "client"), LocationUpdateRequest.CREATOR)
        // The all-null version exercises the null markers for every field.
        assertReadBack(LocationUpdateRequest(1, null, null, null, null, null, null), LocationUpdateRequest.CREATOR)
        // forCallbackOnly wraps a ServiceCallback around a fresh TaskCompletionSource.
        assertReadBack(LocationRequestUpdate.forCallbackOnly(ServiceCallback(TaskCompletionSource())), LocationRequestUpdate.CREATOR)
        assertReadBack(LocationRequestUpdate(2, Binder(), Binder(), null, "app"), LocationRequestUpdate.CREATOR)
        assertReadBack(StatusResult(Status(8, "busy")), StatusResult.CREATOR)
        assertReadBack(StatusResult.DEFAULT, StatusResult.CREATOR)
    }

    @Test
    fun orientationUpdatesFailAsGoogleApiReportsWithoutPlayServices() {
        // The direct executor runs callbacks on whichever thread delivers them.
        val task = FusedLocationClient(RuntimeEnvironment.getApplication())
            .requestOrientationUpdates(DeviceOrientationRequest.Builder(DeviceOrientationRequest.OUTPUT_PERIOD_DEFAULT).build(), Executor { it.run() }) {}
        // The task may finish after work off the test thread, so the loop drains the main looper
        // and sleeps in 10 ms steps until the task completes or 10 s pass.
        val deadline = System.currentTimeMillis() + 10_000
        while (!task.isComplete && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // If the deadline passes first, exception is null and this assertion fails.
        assertTrue(task.exception is ApiException)
    }
}
