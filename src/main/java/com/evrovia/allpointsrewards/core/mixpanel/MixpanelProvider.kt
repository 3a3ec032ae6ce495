/*
 * Returns the Mixpanel instance for the project token in string resources; MixpanelWorker fetches
 * it on every run.
 */
package com.evrovia.allpointsrewards.core.mixpanel

import android.content.Context
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.evrovia.giant.R

object MixpanelProvider {

    fun getMixpanel(context: Context): MixpanelAPI {
        return MixpanelAPI.getInstance(context, context.getString(R.string.mixpanel_project_token))
    }
}
