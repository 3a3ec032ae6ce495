/*
 * Two Location lookup tables, both filled once when the class initializes: PUMP maps to 1, STORE
 * to 2, and any other location reads 0.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay;

import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity.Companion.Location;

public final class PayModeDualSwitchMap {

    public static final int[] WhenMappings = new int[Location.values().length];
    /**
     * Holds the same values as WhenMappings but is a separate array, so writing to one leaves the
     * other unchanged.
     */
    public static final int[] WhenMappings2 = new int[Location.values().length];

    static {

        WhenMappings[Location.PUMP.ordinal()] = 1;
        WhenMappings[Location.STORE.ordinal()] = 2;


        WhenMappings2[Location.PUMP.ordinal()] = 1;
        WhenMappings2[Location.STORE.ordinal()] = 2;
    }
}
