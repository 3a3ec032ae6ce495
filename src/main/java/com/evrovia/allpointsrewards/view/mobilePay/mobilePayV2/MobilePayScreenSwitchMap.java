package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2;

public final class MobilePayScreenSwitchMap {

    /**
     * Keyed by ordinal and filled at class load; a screen constant without an entry here reads 0
     * rather than a new number.
     */
    public static final int[] WhenMappings = new int[MobilePayActivity.MobilePayTypes.MobilePayScreen.values().length];

    static {
        WhenMappings[MobilePayActivity.MobilePayTypes.MobilePayScreen.WELCOME.ordinal()] = 1;
        WhenMappings[MobilePayActivity.MobilePayTypes.MobilePayScreen.LOADER.ordinal()] = 2;
        WhenMappings[MobilePayActivity.MobilePayTypes.MobilePayScreen.MESSAGE.ordinal()] = 3;
        WhenMappings[MobilePayActivity.MobilePayTypes.MobilePayScreen.PICK_STORE.ordinal()] = 4;
        WhenMappings[MobilePayActivity.MobilePayTypes.MobilePayScreen.LOGIN.ordinal()] = 5;
        WhenMappings[MobilePayActivity.MobilePayTypes.MobilePayScreen.TRANSACTION.ordinal()] = 6;
    }
}
