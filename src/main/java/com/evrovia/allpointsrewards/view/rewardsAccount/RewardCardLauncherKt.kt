package com.evrovia.allpointsrewards.view.rewardsAccount

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.evrovia.allpointsrewards.model.CardData

/**
 * Starts the modify reward card activity for an existing card.
 *
 * @receiver The context.
 * @param card The card.
 */
fun startModifyRewardCard(context: Context, card: CardData) {
    // Both launchers put the card under the same "CARD_DATA" key. putExtra needs CardData to be
    // Parcelable or Serializable.
    context.startActivity(
        Intent(context, ModifyRewardCardActivity::class.java)
            .putExtra("CARD_DATA", card)
    )
}

/**
 * Starts the modify reward card activity for an existing card for result.
 *
 * @receiver The caller activity.
 * @param card The card.
 */
fun Activity.startModifyRewardCardForResult(card: CardData) {
    // The result comes back to this activity's onActivityResult, tagged with
    // ModifyRewardCardActivity.REQUEST_CODE.
    startActivityForResult(
        Intent(this, ModifyRewardCardActivity::class.java)
            .putExtra("CARD_DATA", card),
        ModifyRewardCardActivity.requestCode
    )
}
