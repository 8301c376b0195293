/*
 * Shows one child view for each added element that lies near the visible map area. On each frame,
 * updateFrame filters addedElements to that visible set. It then removes the views of elements
 * that left the set, adds views for elements that entered it, and places every mapped child at its
 * coordinate. Holders are pooled by adapter position, so a removed view can be rebound to another
 * element. The setter or a tap writes the selection, and SelectionTracker turns each change into
 * listener calls.
 */
package app.selection

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import app.map.frame.MapViewFrameContext
import map.geometry.GeographicCoordinate
import map.geometry.ScreenPointCoordinate
import app.map.layers.TerrainId
import app.map.Building
import app.map.Level
import app.map.overlay.FrameListener
import androidx.core.view.children

@SuppressLint("ViewConstructor")
open class CoordinateAnnotationLayer<T>(context: Context, val adapter: Adapter<T>) :
  SelectionView(context) {

  interface Listener<T> {
    fun onSelected(element: T, layer: CoordinateAnnotationLayer<T>)
    fun onDeselected(element: T, layer: CoordinateAnnotationLayer<T>)
  }

  /**
   * Compares the last reported selection with the layer's current one. Because the snapshot is
   * taken at creation, a new listener is not told about elements that are already selected.
   */
  private class SelectionTracker<T>(val listener: Listener<T>, val layer: CoordinateAnnotationLayer<T>) {
    private var selectedElements: Set<T> = layer.selectedElements

    fun notifySelectionChanged() {
      val currentSelections = layer.selectedElements
      val deselected = selectedElements - currentSelections
      val selected = currentSelections - selectedElements
      // Deselections are reported before selections, and the snapshot is updated only after both
      // loops.
      deselected.forEach{
        listener.onDeselected(it, layer)
      }
      selected.forEach {
        listener.onSelected(it, layer)
      }
      selectedElements = currentSelections
    }
  }

  interface Adapter<T> {
    fun getCoordinate(element: T): GeographicCoordinate
    fun getPosition(element: T): Int = 0
    fun createHolder(parent: ViewGroup, position: Int): AnnotationHolder
    fun bindHolder(holder: AnnotationHolder, element: T)
    fun getLevel(element: T, buildings: Set<Building>): Level? = null
  }

  private var selectionTracker: SelectionTracker<T>? = null
  private val recycler: AnnotationRecycler = AnnotationRecycler()

  var listener: Listener<T>?
    get() = selectionTracker?.listener
    set(value) {
      selectionTracker = value?.let { SelectionTracker(it, this) }
    }

  // Written directly when a tap changes the selection, skipping the view updates of the setter.
  private var selectedElementSet: Set<T> = emptySet()

  var selectedElements: Set<T>
    get() = selectedElementSet
    set(value) {
      // Clears first and then marks, so each child ends selected exactly when its mapped element
      // is in value.
      children.forEach {
        if (viewToElement[it] !in value) {
          it.isSelected = false
        }
      }
      children.forEach {
        if (viewToElement[it] in value) {
          it.isSelected = true
        }
      }
      selectedElementSet = value
      selectionTracker?.notifySelectionChanged()
    }
  /**
   * Holds every element the caller registered, and updateFrame picks the visible subset from it.
   * The add and remove methods here only record the change and request a redraw.
   */
  val addedElements = mutableSetOf<T>()

  /**
   * Margins around the view within which anchors still count as visible, with the right margin
   * widening the left edge and the left margin widening the right edge. With width 1080, left 40
   * and right 60, x is kept when -60 <= x <= 1120.
   */
  var maximumAnnotationSizePixels = Rect()
    set(value) {
      field = value
      invalidate()
    }

  val viewToElement = mutableMapOf<View, T>()
  val elementToHolder = mutableMapOf<T, AnnotationHolder>()

  override fun updateFrame(mapViewFrameContext: MapViewFrameContext) {
    val elementsOfInterest = addedElements.filterTo(mutableSetOf()) {
      // Elements without a level use NoTerrainId; if no current terrain has that id, the
      // element is dropped.
      val level = adapter.getLevel(it, mapViewFrameContext.mapViewContext.mapContext.buildings)
      val terrain = (level?.terrainId?: TerrainId.NoTerrainId).let { terrainId ->
        mapViewFrameContext.animatingTerrainConfigurations.terrainConfigurations.terrainConfigurations.firstOrNull { it.id == terrainId }
      }
      if (terrain != null) {
        // The anchor height is the master elevation plus this terrain's offset above the default
        // terrain.
        val terrainElevationMeters = mapViewFrameContext.animatingTerrainConfigurations.terrainConfigurations.masterElevation + terrain.elevationAboveDefaultTerrain
        val screenPoint = mapViewFrameContext.geographicToScreenPoint(adapter.getCoordinate(it), terrainElevationMeters)
        screenPoint.x >= -maximumAnnotationSizePixels.right && screenPoint.x <= mapViewFrameContext.mapViewContext.width + maximumAnnotationSizePixels.left &&
          screenPoint.y >= - maximumAnnotationSizePixels.bottom && screenPoint.y <= mapViewFrameContext.mapViewContext.height + maximumAnnotationSizePixels.top
      } else {
        false
      }
    }

    // Removal runs before addition, so holders freed in this frame are already pooled and the
    // additions can reuse them.
    val toAdd = elementsOfInterest - elementToHolder.keys
    val toRemove = elementToHolder - elementsOfInterest
    toRemove.forEach { (element, holder) ->
      removeAnnotation(element, holder)
    }
    toAdd.forEach {
      addAnnotation(it)
    }

    // Every shown view is repositioned on each frame, not just new ones, because its screen point
    // depends on the frame context.
    children.forEach { view ->
      viewToElement[view]?.let { annotation ->
        FrameListener.PlaceableMarker.Positioner.placeView(
          view,
          mapViewFrameContext,
          adapter.getCoordinate(annotation),
          adapter.getLevel(annotation, mapViewFrameContext.mapViewContext.mapContext.buildings)?.terrainId ?: TerrainId.NoTerrainId
        )
      }
    }
    super.updateFrame(mapViewFrameContext)
  }

  override fun selectViewAt(focalPoint: ScreenPointCoordinate, applySelection: Boolean): Boolean {
    super.selectViewAt(focalPoint, applySelection)

    if (applySelection) {
      var selectedOne = false
      for (it in children) {
        val selectedElement: T = viewToElement[it] ?: continue
        // In single selection, each selected child replaces the set with itself, so the last
        // selected child in child order wins. In multiple selection, children are added or removed
        // one by one.
        selectedElementSet = when {
          it.isSelected -> {
            if (!multipleSelection) {
              selectedOne = true
              setOf(selectedElement)
            } else {
              selectedElementSet + selectedElement
            }
          } else -> selectedElementSet - selectedElement
        }
      }
      // With single selection and no selected child, the tap clears the selection.
      if (!multipleSelection && !selectedOne) {
        selectedElementSet = emptySet()
      }

      selectionTracker?.notifySelectionChanged()
    }
    return true
  }

  private fun addAnnotation(element: T) {
    val position = adapter.getPosition(element)
    // A holder pooled under the same position is reused before the adapter is asked for a new one.
    val holder = recycler.getHolder(position)?: adapter.createHolder(this, adapter.getPosition(element))
    adapter.bindHolder(holder, element)
    addView(holder.view)
    // Set explicitly because a reused view may still carry the selected state of its previous
    // element.
    holder.view.isSelected = selectedElements.contains(element)
    viewToElement[holder.view] = element
    elementToHolder[element] = holder
  }

  private fun removeAnnotation(element: T, holder: AnnotationHolder) {
    removeView(holder.view)
    viewToElement.remove(holder.view)
    elementToHolder.remove(element)
    recycler.addHolder(this, holder, adapter.getPosition(element))
  }

  fun addElement(element: T) {
    addedElements.add(element)
    invalidate()
  }

  fun addElements(elements: Collection<T>) {
    elements.forEach {
      addElement(it)
    }
  }

  fun removeElement(element: T) {
    addedElements.remove(element)
    invalidate()
  }
}
