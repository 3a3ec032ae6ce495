package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay;

public final class PayModeDualSwitchMap {

    public static final int[] WhenMappings = new int[PayActivity.Companion.Location.values().length];
    /**
     * Same contents as WhenMappings but a separate array, so changing one leaves the other as it
     * was.
     */
    public static final int[] WhenMappings2 = new int[PayActivity.Companion.Location.values().length];

    static {

        WhenMappings[PayActivity.Companion.Location.PUMP.ordinal()] = 1;
        WhenMappings[PayActivity.Companion.Location.STORE.ordinal()] = 2;


        WhenMappings2[PayActivity.Companion.Location.PUMP.ordinal()] = 1;
        WhenMappings2[PayActivity.Companion.Location.STORE.ordinal()] = 2;
    }
}
