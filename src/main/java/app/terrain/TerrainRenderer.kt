/*
 * Renders terrain layers each frame in ascending zIndex order and draws user shapes and journey
 * strokes with each terrain's mix colour and alpha. renderFrame walks the sorted configurations,
 * reusing or rebuilding a TerrainTileLayer per terrain id, and buffers shape definitions for runs
 * of terrains that share one z position. When the z position changes, and once after the loop, the
 * buffered group's shapes are drawn, so they come before the layers of the next z group. Layers
 * for ids no longer configured and subpath meshes not drawn in the frame are dropped at the end,
 * and dropped meshes are released.
 */
package app.terrain

import android.content.Context
import android.util.Log
import app.color.Color4
import app.gfx.Mesh
import app.map.frame.MapView
import app.map.frame.MapViewFrameContext
import app.map.layers.TerrainConfiguration
import app.map.layers.TerrainId
import app.map.texture.AngleUtil
import app.map.texture.LazyValue
import app.render.RenderState
import shaders.TerrainShader
import kotlin.jvm.internal.Ref
import map.shape.MeshAndRootTile
import map.shape.MeshAndRootTileFactory
import map.shape.Path
import map.shape.ShapeDefinition
import map.shape.ShapeLayer
import map.shape.StrokeStyle

internal class TerrainRenderer(
  private val garbageCollector: RenderState,
  private val context: Context,
  private val mapView: MapView
) {
  /**
   * Created on first use; a construction failure is logged under the MapSDKTerrain tag and
   * rethrown, so the renderFrame that first builds a layer fails too.
   */
  private val shader by LazyValue {
    try {
      TerrainShader(context)
    } catch (e: Exception) {
      Log.e("MapSDKTerrain", e.message.toString())
      throw e
    }
  }

  /**
   * One quad spanning 0 to 1 with four floats per vertex, split into two triangles that share
   * vertices 0 and 2; every layer renders with this mesh.
   */
  private val terrainMesh = Mesh(
    garbageCollector,
    floatArrayOf(
      0.0f, 0.0f, 0.0f, 0.0f,
      0.0f, 1.0f, 0.0f, 1.0f,
      1.0f, 1.0f, 1.0f, 1.0f,
      1.0f, 0.0f, 1.0f, 0.0f
    ),
    shortArrayOf(
      0, 1, 2,
      0, 2, 3
    )
  )

  private var shapeLayer = ShapeLayer(context)

  /**
   * Shape definitions collected for consecutive terrains at one z position, keyed by terrain id so
   * drawShape can look up a subpath's terrain.
   */
  private data class BufferedShapes(
    val zPosition: Double,
    val shapeDefinitions: MutableMap<TerrainId, ShapeDefinition>
  ) {

  }

  private val layersById = HashMap<TerrainId, TerrainTileLayer>()

  /**
   * Meshes per subpath, kept across frames; entries not drawn in a frame are released at its end.
   */
  private val tileMeshes = mutableMapOf<Path.Subpath, MeshAndRootTile>()

  fun renderFrame(mapViewFrameContext: MapViewFrameContext) {
    // Starts with every cached subpath; drawShape removes each one it reuses, and whatever remains
    // after the frame is released.
    val unusedShapeTiles = tileMeshes.keys.toMutableSet()
    // Shared holder so the companion's addShape and drawBufferedShapes can read and replace the
    // current group.
    val bufferedShapes = Ref.ObjectRef<BufferedShapes?>()

    // sortedWith is stable, so terrains with equal zIndex keep their configured order.
    val terrains = mapViewFrameContext.animatingTerrainConfigurations.terrainConfigurations.terrainConfigurations
      .sortedWith(ZIndexComparator())

    for (terrainConfiguration in terrains) {

      val cachedLayer = layersById[terrainConfiguration.id]

      // A configuration whose terrain isn't loaded is skipped, but its cached layer survives
      // because pruning below uses all configured ids.
      val terrain = mapViewFrameContext.mapViewContext.mapContext.layerTerrains[terrainConfiguration.id]
        ?: continue

      // A layer is rebuilt when the id now maps to a different terrain object.
      val layer: TerrainTileLayer = if (cachedLayer == null || cachedLayer.terrain != terrain) {
        TerrainTileLayer(this.mapView, terrain, this.shader)
          .also { layersById[terrainConfiguration.id] = it }
      } else {
        cachedLayer
      }

      // For example, masterElevation 0.5 and elevation 2.0 give z 2.5.
      val zPosition =
        mapViewFrameContext.animatingTerrainConfigurations.terrainConfigurations.masterElevation + terrainConfiguration.elevationAboveDefaultTerrain

      // Must run before layer.render, since a change of z position first flushes the previous
      // group's shapes.
      addShape(
        bufferedShapes,
        mapViewFrameContext,
        this,
        unusedShapeTiles,
        terrainConfiguration.id,
        zPosition,
        terrainConfiguration.mixColor,
        terrainConfiguration.alpha
      )

      layer.render(
        terrainConfiguration.id,
        mapViewFrameContext,
        terrainMesh,
        zPosition,
        terrainConfiguration.alpha,
        terrainConfiguration.mixColor
      )

    }

    val terrainIds: MutableSet<TerrainId> = LinkedHashSet()

    for (terrainConfiguration in mapViewFrameContext.animatingTerrainConfigurations.terrainConfigurations.terrainConfigurations) {
      terrainIds.add(terrainConfiguration.id)
    }

    val removedKeys = layersById.keys.minus(terrainIds)

    for (terrainId in removedKeys) {
      layersById.remove(terrainId)
    }

    // Flushes the last group; if no terrain was rendered the holder is empty and nothing is drawn.
    drawBufferedShapes(bufferedShapes, mapViewFrameContext, this, unusedShapeTiles)

    for (subpath in unusedShapeTiles) {
      tileMeshes.remove(subpath)?.mesh?.release()
    }
  }

  companion object {
    private fun drawBufferedShapes(
      bufferedShapesRef: Ref.ObjectRef<BufferedShapes?>,
      mapViewFrameContext: MapViewFrameContext,
      renderer: TerrainRenderer,
      unusedShapeTiles: MutableSet<Path.Subpath>
    ) {
      // The holder is not cleared here; addShape replaces it right after a flush.
      val bufferedShapes = bufferedShapesRef.element ?: return

      val userIntroducedShapes = mapViewFrameContext.shapes

      for (strokeStyle in userIntroducedShapes) {
        for (subpath in strokeStyle.path.subpaths) {
          drawShape(
            bufferedShapes,
            renderer,
            unusedShapeTiles,
            mapViewFrameContext,
            strokeStyle,
            subpath
          )
        }
      }

      // Journey strokes are drawn after user shapes, at the same z position.
      val journeyStrokeStyles = mapViewFrameContext.animatingJourneys.values.flatMap { journey ->
        journey.legs.flatMap { leg ->
          leg.strokeStyles
        }
      }

      for (strokeStyle in journeyStrokeStyles) {
        for (subpath in strokeStyle.path.subpaths) {
          drawShape(
            bufferedShapes,
            renderer,
            unusedShapeTiles,
            mapViewFrameContext,
            strokeStyle,
            subpath
          )
        }
      }
    }

    private fun addShape(
      bufferedShapesRef: Ref.ObjectRef<BufferedShapes?>,
      mapViewFrameContext: MapViewFrameContext,
      renderer: TerrainRenderer,
      unusedShapeTiles: MutableSet<Path.Subpath>,
      terrainId: TerrainId,
      zPosition: Double,
      mixColor: Color4,
      alpha: Float
    ) {
      val shapeDefinition = ShapeDefinition(mixColor, alpha)

      var bufferedShapes = bufferedShapesRef.element

      // Exact Double comparison: only identical z values join one group, so 2.5 and 2.5000001 form
      // two groups.
      if (bufferedShapes != null && bufferedShapes.zPosition == zPosition) {
        bufferedShapes.shapeDefinitions[terrainId] = shapeDefinition
      } else {
        // A new z position draws the shapes buffered for the previous one first
        if (bufferedShapes != null) {
          drawBufferedShapes(bufferedShapesRef, mapViewFrameContext, renderer, unusedShapeTiles)
        }

        bufferedShapes = BufferedShapes(zPosition, hashMapOf(terrainId to shapeDefinition))
        bufferedShapesRef.element = bufferedShapes
      }
    }

    private fun drawShape(
      bufferedShapes: BufferedShapes,
      renderer: TerrainRenderer,
      unusedShapeTiles: MutableSet<Path.Subpath>,
      mapViewFrameContext: MapViewFrameContext,
      strokeStyle: StrokeStyle,
      subpath: Path.Subpath
    ) {
      // Subpaths on terrains outside this group are skipped here; another group may draw them.
      val shapeDefinition =
        bufferedShapes.shapeDefinitions[subpath.terrainId] ?: return

      // Blend the stroke colour towards the terrain's mix colour
      val mixedColor = Color4(
        AngleUtil.interpolate(
          strokeStyle.color.red,
          shapeDefinition.mixColor.red,
          shapeDefinition.mixColor.alpha
        ),
        AngleUtil.interpolate(
          strokeStyle.color.green,
          shapeDefinition.mixColor.green,
          shapeDefinition.mixColor.alpha
        ),
        AngleUtil.interpolate(
          strokeStyle.color.blue,
          shapeDefinition.mixColor.blue,
          shapeDefinition.mixColor.alpha
        ),
        strokeStyle.color.alpha * shapeDefinition.alpha
      )

      var meshAndRoot = renderer.tileMeshes[subpath]

      if (meshAndRoot == null) {
        meshAndRoot =
          MeshAndRootTileFactory.create(renderer.garbageCollector, subpath)
        renderer.tileMeshes[subpath] = meshAndRoot
      } else {
        // A mesh created this frame was never in the set, so only reused meshes need removing.
        unusedShapeTiles.remove(subpath)
      }

      // The stroke's alpha is multiplied by the terrain alpha, so 0.8 times 0.5 draws at 0.4, at
      // the group's z position.
      renderer.shapeLayer.draw(
        mapViewFrameContext,
        meshAndRoot,
        strokeStyle.width,
        mixedColor,
        bufferedShapes.zPosition
      )
    }
  }

  /**
   * Orders ascending by zIndex through compareValues.
   */
  private class ZIndexComparator : Comparator<TerrainConfiguration> {
    override fun compare(a: TerrainConfiguration, b: TerrainConfiguration): Int {
      return compareValues(a.zIndex, b.zIndex)
    }
  }
}
