package app.map.frame

import android.view.View.MeasureSpec
import app.map.MapBundle
import com.norredor.haven.AppProcess
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * A 400 × 800 px map view showing the test bundle (one zoom-16 tile south-east of 0, 0), installed
 * in app files as a download leaves it.
 */
fun testMapView(): MapView {
    AppProcess.start()
    val context = RuntimeEnvironment.getApplication()
    val id = "3f6b8e2a-1c4d-4a7e-9b52-6d0e8f1a2c34"
    val maps = File(context.filesDir, "com.pelvirel.renvelor/maps/$id")
    val bundle = listOf("src/test/assets", "../src/test/assets").map { File(it, "com.pelvirel.renvelor/maps/$id") }.first { it.isDirectory }
    bundle.copyRecursively(File(maps, "5e2c9b14-7a3d-4f61-8e05-b4c2a9d7e613"), overwrite = true)
    File(maps, "state.json").writeText("{\"version\":\"5e2c9b14-7a3d-4f61-8e05-b4c2a9d7e613\"}")
    return MapView(context, null).apply {
        setMap(MapBundle.getOrCreate(context, id))
        measure(MeasureSpec.makeMeasureSpec(400, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(800, MeasureSpec.EXACTLY))
        layout(0, 0, 400, 800)
    }
}
