package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.PlaceDetailCategories

/**
 * Keeps the categories whose group id matches one of [groupIds], ignoring case.
 */
object CategoryGroupFilter : (List<PlaceDetailCategories>, List<String>) -> List<PlaceDetailCategories> {
    override fun invoke(receiver: List<PlaceDetailCategories>, groupIds: List<String>) = receiver.filter { category ->
        groupIds.any {
            // A null groupId never matches. Input order is kept, and an empty groupIds list keeps
            // nothing.
            category.groupId?.equals(it, true) == true
        }
    }
}
