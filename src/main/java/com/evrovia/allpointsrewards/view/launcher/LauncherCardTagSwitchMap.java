/*
 * Lookup table from a RewardsAccountState ordinal to a case number: Card gives 1, Tag gives 2, and
 * any other state keeps the default 0.
 */
package com.evrovia.allpointsrewards.view.launcher;

import com.evrovia.allpointsrewards.core.config.RewardsAccountState;

public final class LauncherCardTagSwitchMap {

    public static final int[] WhenMappings = new int[RewardsAccountState.values().length];

    static {
        WhenMappings[RewardsAccountState.Card.ordinal()] = 1;
        WhenMappings[RewardsAccountState.Tag.ordinal()] = 2;
    }
}
