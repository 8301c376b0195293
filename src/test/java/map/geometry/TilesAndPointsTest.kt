/*
 * Plain unit checks of tile zoom ancestry and containment, the parent-to-child UV matrix, and
 * conversions between screen pixels, ground-plane world points, tile-local map points and
 * double-precision rotations.
 */
package map.geometry

import android.opengl.Matrix
import app.geometry.Plane
import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import map.vector.MapVector3
import math.Matrix3
import math.Matrix4
import math.Matrix4Double
import math.vector.Vector2
import math.vector.Vector3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI

class TilesAndPointsTest {

    @Test
    fun tileAncestryAndVectorTo() {
        val tile = TileCoordinate(3, 5, 6)
        val parent = TileCoordinate(1, 1, 1)
        // The first field is the zoom: two levels up, x 5 and y 6 both fall in 1, and one level
        // down they double.
        assertEquals(parent, tile.atZoom(1))
        assertEquals(TileCoordinate(4, 10, 12), tile.atZoom(4))
        assertTrue(parent.contains(tile))
        assertTrue(tile.contains(tile))
        // Containment is one-way, and (3, 8, 6) falls under zoom-1 column 2, not 1.
        assertFalse(parent.contains(TileCoordinate(3, 8, 6)))
        assertFalse(tile.contains(parent))
        // Tile (3, 5, 6) is the quarter-sized square at (0.25, 0.5) within (1, 1, 1).
        assertEquals(Matrix3(floatArrayOf(0.25f, 0f, 0f, 0f, 0.25f, 0f, 0.25f, 0.5f, 1f)), parent.uvTransformTo(tile))
        assertFalse(Tile<String>().hasValue)
        assertTrue(Tile(normal = "n").hasValue)
    }

    @Test
    fun screenWorldAndMapPointsConvert() {
        val width = 1080f
        val height = 1920f
        val projection = FloatArray(16).also { Matrix.perspectiveM(it, 0, 60f, width / height, 0.1f, 100f) }
        val view = Matrix4.translate(Vector3(0f, 0f, -10f)).multiply(Matrix4.rotate(Vector3(1f, 0f, 0f), 0.5f))
        val viewProjection = Matrix4(projection).multiply(view)
        val ground = Plane(Vector3(0f, 0f, 1f), 0f)

        // The camera is only tilted about x and pushed 10 units back, so the world origin lies on
        // its axis and the centre ray meets the ground there.
        val centre = ScreenPointCoordinate(width / 2, height / 2).intersectTerrain(viewProjection.invert(), ground, width, height)!!
        assertEquals(0f, centre.length, 1e-4f)

        val screen = ScreenPointCoordinate(200f, 300f)
        val world = screen.intersectTerrain(viewProjection.invert(), ground, width, height)!!
        assertEquals(0f, ground.distanceTo(world), 1e-4f)
        // Back to pixels: y flips because screen y grows downward, then [−1, 1] maps to [0, 1];
        // for x, 200 / 1080 ≈ 0.185 is −0.63 before that mapping.
        val back = world.transformBy(viewProjection).toVector2().times(Vector2(1f, -1f)).plus(Vector2(1f, 1f)).div(2f)
        assertEquals(200f, back.x * width, 0.05f)
        assertEquals(300f, back.y * height, 0.05f)

        // A ray along the plane never meets it: this matrix turns clip depth into world y.
        val sideways = Matrix4(floatArrayOf(1f, 0f, 0f, 0f, 0f, 0f, 1f, 0f, 0f, 1f, 0f, 0f, 0f, 0f, 0f, 1f))
        assertNull(screen.intersectTerrain(sideways, ground, width, height))

        // Map (0.6, 0.3) sits at (0.4, 0.2) within tile (2, 2, 1) of the 4 × 4 grid.
        val inTile = MapPoint(0.6, 0.3).toPointInTile(TileCoordinate(2, 2, 1), 0.5)
        // Tile (2, 2, 1) spans x 0.5–0.75 and y 0.25–0.5, so (0.6 − 0.5) / 0.25 = 0.4 and (0.3 −
        // 0.25) / 0.25 = 0.2.
        assertEquals(0.4f, inTile.x, 1e-6f)
        assertEquals(0.2f, inTile.y, 1e-6f)

        val turned = MapVector3(1.0, 0.0, 0.0).transform(Matrix4Double.rotate(MapVector3(0.0, 0.0, 1.0), PI / 2))
        assertEquals(0.0, turned.x, 1e-12)
        assertEquals(1.0, turned.y, 1e-12)
    }
}
