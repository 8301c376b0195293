/*
 * Base for annotation views, holding the single View that each holder supplies.
 */
package app.selection

import android.view.View

abstract class AnnotationHolder(val view: View)
