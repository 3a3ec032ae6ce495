/*
 * Holds the same RewardsAccountState table as LauncherCardTagSwitchMap in its own array: Card maps
 * to 1, Tag to 2, and any other state to 0.
 */
package com.evrovia.allpointsrewards.view.launcher;

import com.evrovia.allpointsrewards.core.config.RewardsAccountState;

public final class LauncherTagCardSwitchMap {

    public static final int[] WhenMappings = new int[RewardsAccountState.values().length];

    static {
        WhenMappings[RewardsAccountState.Card.ordinal()] = 1;
        WhenMappings[RewardsAccountState.Tag.ordinal()] = 2;
    }
}
