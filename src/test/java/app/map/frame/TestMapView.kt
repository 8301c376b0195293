/*
 * Test helpers that install the asset test bundle into app files, the way a download leaves it,
 * and build a MapView over it. testMapView needs the process started and the bundle installed
 * before it sets the map by id. It then measures and lays the view out at exactly 400 × 800 px.
 */
package app.map.frame

import android.view.View.MeasureSpec
import app.map.MapBundle
import com.norredor.haven.AppProcess
import org.robolectric.RuntimeEnvironment
import java.io.File

/** The test bundle's map: one zoom-16 tile south-east of 0, 0, and its paths. */
const val TEST_MAP_ID = "3f6b8e2a-1c4d-4a7e-9b52-6d0e8f1a2c34"

/** Installs the test bundle in app files as a download leaves it. */
fun installTestBundle() {
    val version = "5e2c9b14-7a3d-4f61-8e05-b4c2a9d7e613"
    val maps = File(RuntimeEnvironment.getApplication().filesDir, "com.pelvirel.renvelor/maps/$TEST_MAP_ID")
    // The asset folder is tried relative to the module and to the project root. first throws if
    // neither exists.
    val bundle = listOf("src/test/assets", "../src/test/assets").map { File(it, "com.pelvirel.renvelor/maps/$TEST_MAP_ID") }.first { it.isDirectory }
    bundle.copyRecursively(File(maps, version), overwrite = true)
    // state.json names the copied version as the installed one.
    File(maps, "state.json").writeText("{\"version\":\"$version\"}")
}

/** A 400 × 800 px map view showing the installed test bundle. */
fun testMapView(): MapView {
    AppProcess.start()
    installTestBundle()
    val context = RuntimeEnvironment.getApplication()
    return MapView(context, null).apply {
        setMap(MapBundle.getOrCreate(context, TEST_MAP_ID))
        measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        layout(0, 0, 400, 800)
    }
}
