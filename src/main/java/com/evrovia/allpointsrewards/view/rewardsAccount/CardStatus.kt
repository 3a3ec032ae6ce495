/*
 * Maps each card status to its icon, title text, tint color and subtitle text. fromName matches
 * the enum name without regard to case, so "pending" gives PENDING, while a null or unrecognised
 * name gives null and the caller treats the card as having no status.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.evrovia.giant.R

enum class CardStatus(@DrawableRes val iconRes: Int, @StringRes val titleRes: Int,
                      @ColorRes val colorRes: Int,
                      @StringRes val subtitleRes: Int) {
    ACTIVE(R.drawable.ic_check_circle_black_24dp, R.string.this_card_is_linked, R.color.light_green_500, R.string.this_card_is_linked),
    NONE(R.drawable.ic_add_circle_black_24dp, R.string.this_card_is_unlinked, R.color.gray_500, R.string.link_your_card),
    FAILED(R.drawable.ic_error_black_24dp, R.string.error_colon_card_not_linked, R.color.red_500, R.string.error_colon_card_not_linked),
    PENDING(R.drawable.ic_watch_later, R.string.pending_status, R.color.amber_500, R.string.status_pending_with_ellipsis);

    companion object {
        fun fromName(name: String?): CardStatus? = CardStatus.values()
                .firstOrNull { it.name.equals(name, ignoreCase = true) }
    }
}
