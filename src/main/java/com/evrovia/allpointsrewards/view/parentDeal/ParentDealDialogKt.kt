/*
 * Top-level shortcuts that build a ParentDealDialog, with or without a title, from a context.
 */
package com.evrovia.allpointsrewards.view.parentDeal

import android.content.Context

fun createParentDealDialog(context: Context, title: String, message: String) =
    ParentDealDialog(context, title, message)

fun createParentDealDialog(context: Context, message: String) =
    ParentDealDialog(context, message)
