/*
 * Builds the rows for the reward detail action list. Each builder returns a CatalogRewardAction
 * that holds an icon resource, label text and a click lambda, and each internal create function
 * only forwards to its private builder. The click lambdas capture the given context or activity
 * and start another screen only when the row is tapped. At build time only string lookups run,
 * plus the distance formatting for the places row.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.content.Context
import android.content.Intent
import androidx.fragment.app.FragmentActivity
import com.evrovia.allpointsrewards.model.CatalogRewardsLink
import com.evrovia.allpointsrewards.model.CatalogRewardsResponse
import com.evrovia.allpointsrewards.view.catalogRewardDetail.adapter.CatalogRewardAction
import com.evrovia.allpointsrewards.view.convertMilesToKilometers
import com.evrovia.allpointsrewards.view.feedback.FeedbackType
import com.evrovia.allpointsrewards.view.launcher.PlacesListScreen
import com.evrovia.allpointsrewards.view.legalInfoActivity.LegalInfoActivity
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R

internal fun createPlacesAction(context: Context, catalogRewardsResponse: CatalogRewardsResponse): CatalogRewardAction {
    return buildPlacesAction(context, catalogRewardsResponse)
}

internal fun createLinkAction(activity: FragmentActivity, link: CatalogRewardsLink): CatalogRewardAction {
    return buildLinkAction(activity, link)
}

internal fun createFeedbackAction(activity: FragmentActivity, catalogRewardsResponse: CatalogRewardsResponse): CatalogRewardAction {
    return buildFeedbackAction(activity, catalogRewardsResponse)
}

internal fun createDetailsAction(context: Context, catalogRewardsResponse: CatalogRewardsResponse): CatalogRewardAction {
    return buildDetailsAction(context, catalogRewardsResponse)
}

private fun buildFeedbackAction(activity: FragmentActivity, catalogRewardsResponse: CatalogRewardsResponse): CatalogRewardAction {
    return CatalogRewardAction(
            iconId = R.drawable.ic_chat_bubble_blue_24dp,
            onClick = { activity.startActivity(getRegisterIntent(activity, FeedbackType.Reward.createIntent(activity, catalogRewardsResponse.id?.trim()?.toIntOrNull(), catalogRewardsResponse.title))) },
            text = activity.getString(R.string.feedback))
}

private fun buildPlacesAction(context: Context, catalogRewardsResponse: CatalogRewardsResponse): CatalogRewardAction {
    return CatalogRewardAction(
            iconId = R.drawable.ic_room_blue_24dp,
            onClick = {
                    context.startActivity(Intent(context,PlacesListScreen::class.java)
                            .putExtra("dealId", catalogRewardsResponse.id?.toInt()?.toString())
                            .putExtra("isFromPlaceDetail", false)
                            .putExtra("headerValue", catalogRewardsResponse.title)
                            .putExtra("navigatedFromRewardScreen", true)
                            .putExtra("placeList", arrayListOf("1")))
                      },
            text = context.getString(R.string.participating_places),
            distance =if ((catalogRewardsResponse.closestPlaceDistanceInMiles?: 0.0) >= 10.0) String.format(context.getString(R.string.far_distance_format_f),catalogRewardsResponse.closestPlaceDistanceInMiles).convertMilesToKilometers(context) else String.format(context.getString(R.string.distance_format_f),catalogRewardsResponse.closestPlaceDistanceInMiles).convertMilesToKilometers(context))
}

private fun buildDetailsAction(context: Context, catalogRewardsResponse: CatalogRewardsResponse): CatalogRewardAction {
    return CatalogRewardAction(
    iconId = R.drawable.ic_info_outline_blue_24dp,
    onClick = { LegalInfoActivity.start(context, catalogRewardsResponse.id.toString())
    },
    text = context.getString(R.string.details))
}

private fun buildLinkAction(activity: FragmentActivity, link: CatalogRewardsLink): CatalogRewardAction {
    // Only the exact type "info_outline_blue" picks the info icon. Any other value, including
    // null, falls back to the language icon.
    val iconId = when (link.type) {
        "info_outline_blue" -> R.drawable.ic_info_outline_blue_24dp
        else -> R.drawable.ic_language_blue_24dp
    }
    return CatalogRewardAction(
    iconId = iconId,
    onClick = { WebViewActivity.startWithUrl(activity = activity, url = link.url ?: "", title = link.label
            ?: activity.getString(R.string.link)) },
    text = link.label ?: "")
}
