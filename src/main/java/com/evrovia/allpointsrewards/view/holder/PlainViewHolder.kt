/*
 * Wraps a row view that needs no child-view lookups for RecyclerView.
 */
package com.evrovia.allpointsrewards.view.holder

import android.view.View

import androidx.recyclerview.widget.RecyclerView

class PlainViewHolder(view: View) : RecyclerView.ViewHolder(view)
