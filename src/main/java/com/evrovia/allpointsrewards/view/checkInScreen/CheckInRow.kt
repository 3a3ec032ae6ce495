/*
 * Common base type for the rows that CheckInAdapter lists and tells apart by subclass.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

open class CheckInRow
