/*
 * Carries a list of master categories with error fields, so that oniErrorSingle can check the
 * reply.
 */
package com.evrovia.allpointsrewards.model

data class MasterCategoriesResponse(
    override var ErrorCode: String? = null,
    override var ErrorMessage: String? = null,
    var MasterCategory: List<Categories>? = null
) : OniErrorInterface
