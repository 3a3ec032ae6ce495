/*
 * Defines one kind of list row. Each row names its layout, builds a holder for the inflated view,
 * and fills that holder.
 */
package com.evrovia.allpointsrewards.view

import android.view.View
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

abstract class ListRow {
  @LayoutRes
  abstract fun getLayoutId(): Int

  abstract fun createViewHolder(view: View): RecyclerView.ViewHolder

  abstract fun bindViewHolder(holder: RecyclerView.ViewHolder)
}
