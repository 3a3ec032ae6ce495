/*
 * Reply holding info text and mutable category entries, plus the error code and message fields
 * from OniErrorInterface.
 */
package com.evrovia.allpointsrewards.model

data class RestrictedCategoryResponse(

        override val ErrorCode: String?,

        override val ErrorMessage: String?,

        val InfoText: String?,

        val RestrictedCategories: List<RestrictedCategories>?

) : OniErrorInterface
