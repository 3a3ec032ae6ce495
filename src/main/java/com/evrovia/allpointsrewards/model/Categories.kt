/*
 * Serializable holder for one category, where every property is a nullable var that defaults to
 * null. The property names are capitalized as they stand.
 */
package com.evrovia.allpointsrewards.model

import java.io.Serializable

data class Categories(
    var CategoryId : String? = null,
    var CategoryName : String? = null,
    var ImageUrl : String? = null,
    var Count : Int? = null,
    var SubCategory : Boolean? = null,
    var Branded : String? = null,
    var IsSpecial : Boolean? = null,
    var SiteCategorySearchKeywords : String? = null,
) : Serializable
