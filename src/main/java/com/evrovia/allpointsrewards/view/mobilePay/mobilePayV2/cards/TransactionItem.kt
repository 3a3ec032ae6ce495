/*
 * Pairs a PayTransactionType with a selection flag and gives the pair value equality over both
 * fields.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.cards

import com.evrovia.allpointsrewards.model.PayTransactionType

class TransactionItem(val transactionType: PayTransactionType, var isSelected: Boolean) {
    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            else -> other is TransactionItem &&
                    transactionType == other.transactionType &&
                    isSelected == other.isSelected
        }
    }

    override fun hashCode(): Int {
        var result = transactionType.hashCode()
        // isSelected is a var and part of the hash, so flipping it changes equals and hashCode. Do
        // not change it while the item sits in a hash-based set or map.
        result = 31 * result + (if (isSelected) 1 else 0)
        return result
    }

    override fun toString(): String {
        return "Item(transactionType=$transactionType, isSelected=$isSelected)"
    }
}
