/*
 * Mutable holder for one category's id, name and restricted flag.
 */
package com.evrovia.allpointsrewards.model

class RestrictedCategories {

    var CategoryId = 0

    var IsRestricted = false

    var Name: String? = null
}
