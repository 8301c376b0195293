/*
 * Keeps detached annotation holders for later reuse in a RecyclerView pool, using the adapter
 * position as the view type key.
 */
package app.selection

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.RecycledViewPool
import androidx.recyclerview.widget.RecyclerView.ViewHolder

class AnnotationRecycler {
  private val viewPool = RecycledViewPool()

  private class PooledHolder(val holder: AnnotationHolder) : ViewHolder(holder.view)

  // Only used to wrap a holder for the pool; it is never bound or counted.
  private class HolderAdapter(val holder: AnnotationHolder) : Adapter<PooledHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PooledHolder = PooledHolder(holder)
    override fun onBindViewHolder(holderIn: PooledHolder, position: Int) { TODO() }

    override fun getItemCount(): Int { TODO() }
  }

  /**
   * Takes one pooled holder out for that position, or returns null when none is stored.
   */
  fun getHolder(position: Int) = (viewPool.getRecycledView(position) as? PooledHolder)?.holder

  fun addHolder(parent: ViewGroup, holder: AnnotationHolder, position: Int) {
    // An unbounded limit, so no holder stored under this position is dropped.
    viewPool.setMaxRecycledViews(position, Int.MAX_VALUE)
    viewPool.putRecycledView(HolderAdapter(holder).createViewHolder(parent, position))
  }
}
