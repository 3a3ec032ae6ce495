/*
 * A marker interface with no members, shared by the pay cards so they fit in one list.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

interface PayItem
