/*
 * Checks the Mercator projection onto the unit map square, its scale factor, great-circle distance
 * and the signed shortest difference between angles, in degrees and in radians.
 */
package projection

import app.map.texture.AngleDelta
import app.map.texture.angleDelta
import map.geometry.GeographicCoordinate
import map.geometry.MapPoint
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import kotlin.math.PI

class GeographyTest {
    private val mercator = Projection.Mercator

    @Test
    fun mercatorProjectsThereAndBack() {
        assertEquals(MapPoint(0.5, 0.5), mercator.project(GeographicCoordinate(0.0, 0.0)))
        val london = GeographicCoordinate(51.5, -0.12)
        val back = mercator.unproject(mercator.project(london))
        assertEquals(51.5, back.latitude, 1e-9)
        assertEquals(-0.12, back.longitude, 1e-9)
        // North is up: a northern point lies above the equator's y.
        assertTrue(mercator.project(london).y < 0.5)
    }

    @Test
    fun distortionGrowsTowardThePoles() {
        val atEquator = mercator.distortion(GeographicCoordinate(0.0, 0.0))
        // At the equator one metre is 1 / (2π × 6,371,000) of the map's width, the circumference
        // for a mean Earth radius of 6,371 km.
        assertEquals(1 / (2 * PI * 6.371e6), atEquator, 1e-12)
        // Mercator's scale grows as 1 / cos(latitude), and cos 60° = 0.5, hence exactly double.
        assertEquals(2 * atEquator, mercator.distortion(GeographicCoordinate(60.0, 10.0)), 1e-12)
    }

    @Test
    fun oneDegreeOfLongitudeAtTheEquator() {
        // 2π × 6,371,000 / 360 ≈ 111,194.9 m, with the same radius as the distortion above.
        assertEquals(111_194.9, GeographicCoordinate(0.0, 0.0).distanceTo(GeographicCoordinate(0.0, 1.0)), 0.1)
        assertEquals(0.0, GeographicCoordinate(12.0, 34.0).distanceTo(GeographicCoordinate(12.0, 34.0)), 0.0)
    }

    @Test
    fun anglesWrapTheShortWayBothWays() {
        assertEquals(20.0, angleDelta(350.0, 10.0), 1e-9)
        assertEquals(-20.0, angleDelta(10.0, 350.0), 1e-9)
        // In radians, −3 − 3 = −6 lies beyond −π, so adding 2π gives the short way round, about
        // 0.283.
        assertEquals(2 * PI - 6, AngleDelta.between(3.0, -3.0), 1e-12)
        assertEquals(6 - 2 * PI, AngleDelta.between(-3.0, 3.0), 1e-12)
        // The map's right edge is the antimeridian, which unprojects to −180°.
        assertEquals(-180.0, mercator.unproject(MapPoint(1.0, 0.5)).longitude, 1e-9)
    }
}
