package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay;

public final class PayModeSwitchMap {

    /**
     * Indexed by ordinal() at class load, so reordering Location constants needs no change here.
     */
    public static final int[] WhenMappings = new int[PayActivity.Companion.Location.values().length];

    static {
        WhenMappings[PayActivity.Companion.Location.PUMP.ordinal()] = 1;
        WhenMappings[PayActivity.Companion.Location.STORE.ordinal()] = 2;
    }
}
