/*
 * Wraps an auth token response in Either, with the pump case on the left and the in-store case on
 * the right, so callers branch on the side.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import com.evrovia.allpointsrewards.model.AuthTokenResponse
import com.evrovia.allpointsrewards.rx.either.Either

fun pumpAuth(atPump: AuthTokenResponse): Either<AuthTokenResponse, AuthTokenResponse> = Either.left(atPump)

fun storeAuth(inStore: AuthTokenResponse): Either<AuthTokenResponse, AuthTokenResponse> = Either.right(inStore)
