/*
 * Places marker views on the map for each frame. Placeable holds only the view properties that
 * placement needs, and ViewWrapper adapts a plain View to it. placeMarker looks up the marker's
 * terrain layer in the frame and projects its coordinate at that layer's elevation. It then either
 * hides the marker or positions, fades and stacks it. placeView is the entry point for bare Views.
 */
package app.map.overlay

import android.view.View
import android.view.ViewParent
import app.map.frame.MapViewFrameContext
import app.map.layers.TerrainId
import map.geometry.GeographicCoordinate
import map.geometry.ScreenPointCoordinate

interface FrameListener {
  fun updateFrame(frame: MapViewFrameContext)

  interface Placeable {
    val pivotX: Float
    val pivotY: Float
    val width: Int
    val height: Int
    val parent: ViewParent?
    val isSelected: Boolean

    fun setAlpha(alpha: Float)
    fun setVisibility(visibility: Int)
    fun setZ(z: Float)
    fun setX(x: Float)
    fun setY(y: Float)

    class ViewWrapper(private val view: View) : Placeable {
      override val pivotX get() = view.pivotX
      override val pivotY get() = view.pivotY
      override val width get() = view.width
      override val height get() = view.height
      override val parent: ViewParent? get() = view.parent
      override val isSelected get() = view.isSelected

      override fun setAlpha(alpha: Float) {
        view.alpha = alpha
      }

      override fun setVisibility(visibility: Int) {
        view.visibility = visibility
      }

      override fun setZ(z: Float) {
        view.z = z
      }

      override fun setX(x: Float) {
        view.x = x
      }

      override fun setY(y: Float) {
        view.y = y
      }
    }
  }

  interface PlaceableMarker : FrameListener, Placeable {
    @Suppress("MemberVisibilityCanPrivate", "MemberVisibilityCanBePrivate")
    companion object Positioner {
      fun placeMarker(
        marker: Placeable,
        frame: MapViewFrameContext,
        geographicCoordinate: GeographicCoordinate,
        terrainId: TerrainId
      ) {
        // Subtracting the pivot makes the view's pivot, not its top-left corner, land on the
        // projected point: a pivot of (20, 40) and a projection of (300, 500) give x 280 and y
        // 460.
        val originPoint = ScreenPointCoordinate(marker.pivotX, marker.pivotY)
        val baseElevation = frame.animatingTerrainConfigurations.terrainConfigurations.masterElevation
        val terrainConfiguration =
          frame.animatingTerrainConfigurations.terrainConfigurations.terrainConfigurations.firstOrNull {
            it.id == terrainId
          }
        // A marker whose terrain is not among the frame's configurations is hidden rather than
        // drawn at an assumed height.
        if (terrainConfiguration == null) {
          marker.setVisibility(View.GONE)
          return
        }
        val screenXY =
          frame.geographicToScreenPoint(
            geographicCoordinate,
            baseElevation + terrainConfiguration.elevationAboveDefaultTerrain
          ) - originPoint
        val x = screenXY.x
        val y = screenXY.y
        // The marker is hidden once it lies fully left of, right of, above or below the parent's
        // bounds, or when its layer is fully transparent. Reading the parent's size expects the
        // marker to sit in a parent View.
        if (
          x + marker.width < 0 ||
            x > (marker.parent as View).width ||
            y + marker.height < 0 ||
            y > (marker.parent as View).height ||
            terrainConfiguration.layerAlpha == 0f
        ) {
          marker.setVisibility(View.GONE)
        } else {
          marker.setVisibility(View.VISIBLE)
          marker.setAlpha(terrainConfiguration.layerAlpha)
          marker.setX(x)
          marker.setY(y)
          // Lower markers get a higher z, so they overlap the markers above them. The large offset
          // lifts a selected marker above unselected ones.
          marker.setZ(if (marker.isSelected) y + 10000.0f else y)
        }
      }

      fun placeView(
        view: View,
        mapViewFrameContext: MapViewFrameContext,
        geographicCoordinate: GeographicCoordinate,
        terrainId: TerrainId
      ) {
        placeMarker(Placeable.ViewWrapper(view), mapViewFrameContext, geographicCoordinate, terrainId)
      }
    }
  }
}
