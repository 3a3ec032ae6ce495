/*
 * A pay list item whose enabled flag gates the continue step.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

class ContinueCard(var enabled: Boolean = false) : PayItem
