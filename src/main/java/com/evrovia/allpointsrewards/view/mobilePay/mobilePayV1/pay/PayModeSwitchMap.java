/*
 * Single Location lookup table, set once at class initialization: PUMP gives 1, STORE gives 2, and
 * any other location keeps 0.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay;

import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity.Companion.Location;

public final class PayModeSwitchMap {

    public static final int[] WhenMappings = new int[Location.values().length];

    static {
        WhenMappings[Location.PUMP.ordinal()] = 1;
        WhenMappings[Location.STORE.ordinal()] = 2;
    }
}
