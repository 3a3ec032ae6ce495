/*
 * Header row whose text CheckInAdapter puts into the header layout's TextView.
 */
package com.evrovia.allpointsrewards.view.checkInScreen

class Header(
  val text: String?
) : CheckInRow()
