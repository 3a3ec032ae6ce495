/*
 * Maps MobilePayVersion ordinals to case numbers, V1 to 1 and V2 to 2; Default is left unset here,
 * so it reads 0.
 */
package com.evrovia.allpointsrewards.view.mobilePay;

import com.evrovia.allpointsrewards.core.config.MobilePayVersion;

public final class MobilePayApiVersionSwitchMap {

    public static final int[] WhenMappings = new int[MobilePayVersion.values().length];

    static {
        WhenMappings[MobilePayVersion.V1.ordinal()] = 1;
        WhenMappings[MobilePayVersion.V2.ordinal()] = 2;
    }
}
