/*
 * Looks up constants by integer code: byType(5) gives RLM, and an unlisted code such as 3 gives
 * null.
 */
package com.evrovia.allpointsrewards.model

enum class Pos(val value: Int) {
    RLM(5), MRD(6), COMMANDER(2);

    companion object {
        fun byType(value: Int) = Pos.values().firstOrNull { it.value == value }
    }
}
