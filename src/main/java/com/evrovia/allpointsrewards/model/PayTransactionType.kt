/*
 * Lists the payment places, with display text loaded from string resources when the enum
 * initializes. byType matches the exact constant name and returns null for any other input.
 */
package com.evrovia.allpointsrewards.model

import com.evrovia.allpointsrewards.view.getStringRes
import com.evrovia.giant.R

enum class PayTransactionType(val text: String) {
	PUMP(getStringRes(R.string.pay_at_pump)),
	STORE(getStringRes(R.string.pay_in_store)),
	;

	companion object {
		fun byType(typeName: String?): PayTransactionType? {
			return values().find { it.name == typeName }
		}
	}
}
