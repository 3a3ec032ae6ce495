package com.evrovia.allpointsrewards.view.notificationSettingsActivity

/** Places [item] between every two neighbouring elements of the list. */
fun <A> List<A>.intersperse(item: A): List<A> = listOf(first()) + drop(1).flatMap { listOf(item, it) }
