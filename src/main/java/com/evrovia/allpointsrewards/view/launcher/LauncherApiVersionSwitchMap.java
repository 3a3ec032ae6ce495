/*
 * Lookup table turning each MobilePayVersion constant's ordinal into a case number: V1 gives 1, V2
 * gives 2, Default gives 3, and any other constant reads 0.
 */
package com.evrovia.allpointsrewards.view.launcher;

import com.evrovia.allpointsrewards.core.config.MobilePayVersion;

public final class LauncherApiVersionSwitchMap {

    public static final int[] WhenMappings = new int[MobilePayVersion.values().length];

    static {
        WhenMappings[MobilePayVersion.V1.ordinal()] = 1;
        WhenMappings[MobilePayVersion.V2.ordinal()] = 2;
        WhenMappings[MobilePayVersion.Default.ordinal()] = 3;
    }
}
