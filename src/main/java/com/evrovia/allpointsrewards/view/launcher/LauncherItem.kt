/*
 * Defines the fixed set of feature-bar entries, each with an icon, a label, a layout style and a
 * click handler that receives the current activity. The feature-bar code in this package picks a
 * subset of these entries, inflates each one with its style's layout and wires the view's click to
 * onClick. Most handlers start another screen with no transition animation, and the mobile ID
 * entry chooses by login state between a fragment and the registration screen.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.content.Intent
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.view.checkInScreen.CheckInActivity
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterIntent
import com.evrovia.allpointsrewards.view.registrationScreen.getRegisterSkipIntent
import com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog.showMobileIdFragment
import com.evrovia.giant.R

enum class LauncherItem(
    @DrawableRes internal val iconRes: Int,
    @StringRes internal val labelRes: Int,
    internal val itemView: ItemStyle,
    internal val onClick: (AppCompatActivity) -> Unit
) {
    /**
     * This is the only entry with the counter style, so it is the one whose count view the reward
     * count updates. Its screen intent is passed through getRegisterSkipIntent before the screen
     * starts.
     */
    REWARDS(R.drawable.ic_reward, R.string.rewards, ItemStyle.COUNTER, { activity ->
        ContextCompat.startActivity(
            activity,
            activity.getRegisterSkipIntent(
                Intent(activity, NewRewardActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            ),
            null
        )
    }),
    DEALS(R.drawable.ic_deal, R.string.deals, ItemStyle.SIMPLE, { activity ->
        ContextCompat.startActivity(
            activity,
            Intent(activity, DealsFragmentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
            null
        )
    }),
    PLACES(R.drawable.ic_place, R.string.places, ItemStyle.SIMPLE, { activity ->
        ContextCompat.startActivity(
            activity,
            Intent(activity, PlacesFragmentActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION),
            null
        )
    }),
    /**
     * Login is checked when the item is clicked, not when the bar is built. Logged-in users get
     * the fragment placed in drawer_layout, and other users get the registration screen.
     */
    MOBILE_ID(R.drawable.ic_id, R.string.mobile_id, ItemStyle.SIMPLE, { activity ->
        if (SessionPreferences.isLoggedIn()) {
            activity.showMobileIdFragment(R.id.drawer_layout)
        } else {
            ContextCompat.startActivity(activity, activity.getRegisterIntent(), null)
        }
    }),
    CHECK_IN(R.drawable.ic_check_in, R.string.check_in, ItemStyle.SIMPLE, { activity ->
        ContextCompat.startActivity(
            activity,
            activity.getRegisterSkipIntent(Intent(activity, CheckInActivity::class.java)),
            null
        )
    }),
}
