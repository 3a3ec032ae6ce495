/*
 * Opens a web view showing the category's information text, titled with its name; a null
 * information value does nothing.
 */
package com.evrovia.allpointsrewards.view.launcher

import com.evrovia.allpointsrewards.model.PlaceDetailCategories
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity

class CategoryInformationAction(
        val categories: PlaceDetailCategories,
        val screen: PlacesDetailScreen
) : () -> Unit {
    override fun invoke() {
        categories.information?.let {
            WebViewActivity.startWithData(screen, data = it, title = categories.name)
        }
    }
}
