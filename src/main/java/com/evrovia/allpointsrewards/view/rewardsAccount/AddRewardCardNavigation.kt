/*
 * Opens AddRewardCardActivity with the card under the "CARD_DATA" extra, either as a plain start
 * from any Context or, from an Activity, for a result tagged with
 * AddRewardCardActivity.requestCode.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.evrovia.allpointsrewards.model.CardData

fun startAddRewardCard(context: Context, card: CardData) {
    context.startActivity(Intent(context, AddRewardCardActivity::class.java)
            .putExtra("CARD_DATA", card))
}

fun Activity.startAddRewardCardForResult(card: CardData) {
    this.startActivityForResult(Intent(this, AddRewardCardActivity::class.java)
            .putExtra("CARD_DATA", card),
            AddRewardCardActivity.requestCode)
}
