/*
 * Builds a map context from a tile bundle by reading manifest.json, deriving tile and root grids,
 * bounds, terrains, appearance modes and an optional route network, then pairing the result with
 * the manifest's id and texture format code. Everything is assembled inside one try block, so each
 * listed parse or lookup failure ends as a MapBundleException. Other exception types propagate
 * unchanged.
 */
package app.map

import android.util.Range
import app.map.layers.TerrainId.AuxiliaryTerrainId
import app.map.texture.FileUtils
import app.map.tiles.RootIndices
import app.map.tiles.Tile
import app.map.tiles.TileCoordinate
import colortransformation.ColorTransformationMode
import colortransformation.LightsMode
import com.pelvirel.renvelor.model.map.MapBundleException
import com.pelvirel.renvelor.model.routes.PathGraphException
import map.geometry.MapPoint
import org.json.JSONException
import org.json.JSONObject
import projection.Projection
import app.routing.PathGraph
import app.routing.PathNetwork
import java.io.FileNotFoundException
import java.util.HashMap
import java.util.TimeZone
import java.util.UUID

data class IdentifiedFormatCodedVersionedMapContext(
    val id: UUID,
    val formatCode: String,
    val versionedMapContext: VersionedMapContextImpl
) {
    companion object {
        @Throws(MapBundleException::class)
        fun load(bundle: TileBundle): IdentifiedFormatCodedVersionedMapContext {
            try {
                // The projection is fixed to Mercator and is passed both to the route network and
                // to the map context, so the two agree.
                val mapProjection = Projection.Mercator

                val manifestStream = bundle.openStream("manifest.json")
                // The stream is closed by use once its text is read, before parsing; malformed
                // text makes JSONObject throw JSONException, handled below.
                val manifestParser = ManifestParser(JSONObject(manifestStream.use { FileUtils.readStreamText(it) }))

                val tileCoordinateTopLeft = TileCoordinate(
                    manifestParser.tiles.zoom,
                    manifestParser.tiles.x,
                    manifestParser.tiles.y
                )
                // Tile ranges are inclusive, hence the minus one: x 10 with width 3 covers columns
                // 10, 11 and 12, so the bottom-right x is 12.
                val tileCoordinateBottomRight = TileCoordinate(
                    manifestParser.tiles.zoom,
                    manifestParser.tiles.x + manifestParser.tiles.width - 1,
                    manifestParser.tiles.y + manifestParser.tiles.height - 1
                )
                val rootTileCoordinateTopLeft =
                    tileCoordinateTopLeft.atZoom(manifestParser.tiles.rootZoom)

                // For example, root x values of 4 and 5 give a grid width of 2 in the RootIndices
                // call below.
                val rootTileCoordinateBottomRight =
                    tileCoordinateBottomRight.atZoom(manifestParser.tiles.rootZoom)
                // Root tile grid covering the manifest's tile range, inclusive on both ends
                val rootIndices = RootIndices(
                    rootTileCoordinateTopLeft,
                    rootTileCoordinateBottomRight.x - rootTileCoordinateTopLeft.x + 1,
                    rootTileCoordinateBottomRight.y - rootTileCoordinateTopLeft.y + 1
                )

                // Unlike the tile range, bounds add width and height with no minus one: x 0 with
                // width 50 gives a far corner at x 50.
                val mapBounds = CoordinateBounds(
                    MapPoint(
                        manifestParser.bounds.x,
                        manifestParser.bounds.y
                    ),
                    MapPoint(
                        manifestParser.bounds.x + manifestParser.bounds.width,
                        manifestParser.bounds.y + manifestParser.bounds.height
                    )
                )

                // Only DayToNight selects GradientPalette; a missing appearance or any other tone
                // mapping gives null. The same value is shared by the default and every auxiliary
                // terrain.
                val tonemappingStrategy = if (manifestParser.appearance?.toneMapping == ManifestParser.Appearance.ToneMapping.DayToNight) {
                    TerrainPalette.GradientPalette
                } else {
                    null
                }

                // The default terrain reads tiles from textures.path in the bundle.
                val defaultTerrain = Terrain(
                    manifestParser.textures.backgroundColor,
                    manifestParser.textures.tileSize,
                    rootIndices,
                    manifestParser.tiles.maxZoom,

                    BundleBitmapTileSource(
                        bundle,
                        Tile(manifestParser.textures.path)
                    ),
                    tonemappingStrategy
                )

                // Auxiliary terrains reuse the default terrain's background, tile size, root grid and
                // max zoom, and differ only in path. With associate, a repeated id
                // keeps the last entry. A missing list gives an empty map.
                val terrains = manifestParser.textures.auxiliary?.terrains?.associate { auxiliaryTerrain ->
                    AuxiliaryTerrainId(auxiliaryTerrain.id) to Terrain(
                        manifestParser.textures.backgroundColor,
                        manifestParser.textures.tileSize,
                        rootIndices,
                        manifestParser.tiles.maxZoom,
                        BundleBitmapTileSource(
                            bundle,
                            Tile(auxiliaryTerrain.path)
                        ),
                        tonemappingStrategy
                    )
                } ?: HashMap()

                // Routes are optional: without routes.json the context has no path network. Bad
                // JSON there raises JSONException and an invalid graph raises PathGraphException,
                // both caught below.
                val pathNetwork = if (bundle.exists("routes.json")) {
                    val stream = bundle.openStream("routes.json")
                    val json = JSONObject(stream.use { FileUtils.readStreamText(it) })
                    PathNetwork(PathGraph.parsePathGraph(json), mapProjection)
                } else {
                    null
                }

                // The when covers the three transformation kinds, converting each number to Float;
                // a missing appearance or transformation leaves the mapping null.
                // TimeZone.getTimeZone falls back to GMT for an id it does not recognise rather
                // than failing.
                val colorMapping =
                    manifestParser.appearance?.colorTransformation?.let {
                        when (it) {
                            is ManifestParser.Appearance.ColorTransformation.Fixed -> ColorTransformationMode.Fixed(it.value.toFloat())
                            is ManifestParser.Appearance.ColorTransformation.Animated -> ColorTransformationMode.Animated(
                                it.start.toFloat(),
                                it.end.toFloat()
                            )
                            is ManifestParser.Appearance.ColorTransformation.TimeOfDay -> ColorTransformationMode.TimeOfDay(
                                it.start.toFloat(),
                                it.middle.toFloat(),
                                it.end.toFloat(),
                                TimeZone.getTimeZone(it.timeZone)
                            )
                        }
                    }

                // Same pattern as the color mapping, null when absent. Range throws
                // IllegalArgumentException when lower exceeds upper, which the catch below reports
                // as a manifest format error.
                val lightsMode = manifestParser.appearance?.lights?.let {
                    when (it) {
                        is ManifestParser.Appearance.Lights.PhaseRange -> LightsMode.PhaseRangeMode(Range(it.lower.toFloat(), it.upper.toFloat()))
                        is ManifestParser.Appearance.Lights.Fixed -> LightsMode.FixedMode(it.value.toFloat())
                    }
                }

                val id = manifestParser.id

                val formatCode = manifestParser.textures.formatCode

                // Every context produced by load is marked authorized.
                val versionedMapContext = VersionedMapContextImpl(
                    version = manifestParser.version,
                    mapContextImpl = MapContextImpl(
                        mapBounds,
                        defaultTerrain,
                        terrains,
                        manifestParser.buildings,
                        mapProjection,
                        pathNetwork,
                        colorMapping,
                        lightsMode,
                        authorized = true
                    )
                )

                return IdentifiedFormatCodedVersionedMapContext(id, formatCode, versionedMapContext)
            } catch (e: FileNotFoundException) {
                throw MapBundleException("FileNotFoundException. Is the manifest.json file in the directory?")
            } catch (e: JSONException) {
                throw MapBundleException("JSONException. Is the manifest.json file in the correct format?")
            } catch (e: IllegalArgumentException) {
                throw MapBundleException("IllegalArgumentException. Is the manifest.json file in the correct format?")
            } catch (e: PathGraphException) {
                throw MapBundleException(e.detail)
            }
        }
    }
}
