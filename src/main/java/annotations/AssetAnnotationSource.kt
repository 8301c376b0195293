/*
 * Supplies the CoordinateAnnotationLayer with views for MapLayrAnnotation elements. The layer asks
 * getCoordinate where each element goes, asks createHolder for a fresh AnnotationView wrapped in a
 * Holder, and asks bindHolder to fill it with an icon and a label. Icons are decoded from assets
 * once per name and cached in icons, so binding a reused holder does not decode the file again.
 */
package annotations

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import app.labelview.ImageAnnotationView
import app.selection.AnnotationHolder
import app.selection.CoordinateAnnotationLayer
import map.geometry.GeographicCoordinate

/**
 * The annotation layer's adapter over the app's assets: a view per annotation with its icon from
 * annotations/<icon> (annotations/pin.png when it names none) and its label.
 */
class AssetAnnotationSource(private val assets: AssetManager) : CoordinateAnnotationLayer.Adapter<MapLayrAnnotation> {
    /**
     * Keyed by asset name. A failed decode is cached as null, so a missing file is looked up only
     * once.
     */
    private val icons = mutableMapOf<String, Bitmap?>()

    @SuppressLint("ViewConstructor")
    internal class AnnotationView(context: Context) : ImageAnnotationView(context) {
        var icon: Bitmap? = null
            set(value) {
                field = value
                (annotationIcon as ImageView).setImageBitmap(value)
            }
    }

    class Holder internal constructor(internal val annotationView: AnnotationView) : AnnotationHolder(annotationView)

    override fun getCoordinate(element: MapLayrAnnotation) = GeographicCoordinate(element.latitude, element.longitude)

    override fun createHolder(parent: ViewGroup, position: Int): AnnotationHolder = Holder(AnnotationView(parent.context))

    override fun bindHolder(holder: AnnotationHolder, element: MapLayrAnnotation) {
        /**
         * Holders come only from createHolder, which always builds a Holder, so this cast holds.
         */
        val view = (holder as Holder).annotationView
        view.icon = icon(element.icon ?: "pin.png")
        view.labelText = element.label
    }

    /** A missing or unreadable icon shows none. */
    private fun icon(name: String): Bitmap? = icons.getOrPut(name) {
        // runCatching turns a failure to open the asset into null, and decodeStream returns null
        // for data it cannot read.
        runCatching { assets.open("annotations/$name").use { BitmapFactory.decodeStream(it) } }.getOrNull()
    }
}
