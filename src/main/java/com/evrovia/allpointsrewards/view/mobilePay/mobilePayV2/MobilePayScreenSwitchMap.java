/*
 * Lookup table from a MobilePayScreen ordinal to a case number, filled once in the static block:
 * WELCOME 1, LOADER 2, MESSAGE 3, PICK_STORE 4, LOGIN 5, TRANSACTION 6, and any unlisted screen
 * reads 0.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2;

import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity.MobilePayTypes.MobilePayScreen;

public final class MobilePayScreenSwitchMap {

    public static final int[] WhenMappings = new int[MobilePayScreen.values().length];

    static {
        WhenMappings[MobilePayScreen.WELCOME.ordinal()] = 1;
        WhenMappings[MobilePayScreen.LOADER.ordinal()] = 2;
        WhenMappings[MobilePayScreen.MESSAGE.ordinal()] = 3;
        WhenMappings[MobilePayScreen.PICK_STORE.ordinal()] = 4;
        WhenMappings[MobilePayScreen.LOGIN.ordinal()] = 5;
        WhenMappings[MobilePayScreen.TRANSACTION.ordinal()] = 6;
    }
}
