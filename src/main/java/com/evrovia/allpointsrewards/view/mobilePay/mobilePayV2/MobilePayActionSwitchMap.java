/*
 * Nine lookup tables, filled in one static block at class initialization, turn ordinals of
 * MobilePayAction, FragmentTransitionMode, Pos, CardStatus and PayTransactionType into small case
 * numbers starting at 1. Each array is sized by its enum's values().length, so every ordinal is a
 * valid index, and constants not listed keep Java's default 0. Several tables repeat the same
 * contents in separate arrays.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2;

import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity.MobilePayTypes.FragmentTransitionMode;
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV2.MobilePayActivity.MobilePayTypes.MobilePayAction;

import com.evrovia.allpointsrewards.model.PayTransactionType;
import com.evrovia.allpointsrewards.model.Pos;
import com.evrovia.allpointsrewards.view.rewardsAccount.CardStatus;

public final class MobilePayActionSwitchMap {

    /**
     * Indexed by MobilePayAction ordinal; for example, TRANSACTION_ACTION reads 6, the last of the
     * six listed actions.
     */
    public static final int[] WhenMappings = new int[MobilePayAction.values().length];
    public static final int[] WhenMappings2 = new int[FragmentTransitionMode.values().length];
    public static final int[] WhenMappings3 = new int[Pos.values().length];
    /**
     * CardStatus table: ACTIVE 1, FAILED 2, NONE 3, PENDING 4, so any status outside this list
     * reads 0.
     */
    public static final int[] WhenMappings4 = new int[CardStatus.values().length];
    /**
     * Same Pos contents as WhenMappings3 and WhenMappings9 (COMMANDER 1, RLM 2, MRD 3); changing
     * one array leaves the other two unchanged.
     */
    public static final int[] WhenMappings5 = new int[Pos.values().length];
    /**
     * WhenMappings6 through WhenMappings8 all map PUMP to 1 and STORE to 2 for PayTransactionType,
     * each in its own array.
     */
    public static final int[] WhenMappings6 = new int[PayTransactionType.values().length];
    public static final int[] WhenMappings7 = new int[PayTransactionType.values().length];
    public static final int[] WhenMappings8 = new int[PayTransactionType.values().length];
    public static final int[] WhenMappings9 = new int[Pos.values().length];

    static {

        WhenMappings[MobilePayAction.WELCOME_SCREEN_ACTION.ordinal()] = 1;
        WhenMappings[MobilePayAction.LOADER_ACTION.ordinal()] = 2;
        WhenMappings[MobilePayAction.MESSAGE_ACTION.ordinal()] = 3;
        WhenMappings[MobilePayAction.PICK_STORE_ACTION.ordinal()] = 4;
        WhenMappings[MobilePayAction.LOGIN_ACTION.ordinal()] = 5;
        WhenMappings[MobilePayAction.TRANSACTION_ACTION.ordinal()] = 6;


        // ADD reads 1 and REPLACE reads 2; any other transition mode reads 0.
        WhenMappings2[FragmentTransitionMode.ADD.ordinal()] = 1;
        WhenMappings2[FragmentTransitionMode.REPLACE.ordinal()] = 2;


        WhenMappings3[Pos.COMMANDER.ordinal()] = 1;
        WhenMappings3[Pos.RLM.ordinal()] = 2;
        WhenMappings3[Pos.MRD.ordinal()] = 3;


        WhenMappings4[CardStatus.ACTIVE.ordinal()] = 1;
        WhenMappings4[CardStatus.FAILED.ordinal()] = 2;
        WhenMappings4[CardStatus.NONE.ordinal()] = 3;
        WhenMappings4[CardStatus.PENDING.ordinal()] = 4;


        WhenMappings5[Pos.COMMANDER.ordinal()] = 1;
        WhenMappings5[Pos.RLM.ordinal()] = 2;
        WhenMappings5[Pos.MRD.ordinal()] = 3;


        WhenMappings6[PayTransactionType.PUMP.ordinal()] = 1;
        WhenMappings6[PayTransactionType.STORE.ordinal()] = 2;


        WhenMappings7[PayTransactionType.PUMP.ordinal()] = 1;
        WhenMappings7[PayTransactionType.STORE.ordinal()] = 2;


        WhenMappings8[PayTransactionType.PUMP.ordinal()] = 1;
        WhenMappings8[PayTransactionType.STORE.ordinal()] = 2;


        WhenMappings9[Pos.COMMANDER.ordinal()] = 1;
        WhenMappings9[Pos.RLM.ordinal()] = 2;
        WhenMappings9[Pos.MRD.ordinal()] = 3;
    }
}
