/*
 * Holds one shared SupportedPosConfig built from three PosFeature values, each constructed with
 * both boolean arguments false.
 */
package com.evrovia.allpointsrewards;

import com.evrovia.allpointsrewards.core.config.PosFeature;
import com.evrovia.allpointsrewards.core.config.SupportedPosConfig;

public final class AppConfigDefaults {
    public static final SupportedPosConfig defaultConfig = new SupportedPosConfig(
            new PosFeature(false, false),
            new PosFeature(false, false),
            new PosFeature(false, false)
    );
}
