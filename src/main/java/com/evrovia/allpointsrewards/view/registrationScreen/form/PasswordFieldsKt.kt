/*
 * Gives the change-password form its own field setup and messages, built on CountryLookup's
 * clearErrorOnEdit and check. Errors therefore show and clear the same way as on the profile form.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.form

import android.content.Context
import android.widget.EditText
import com.evrovia.allpointsrewards.rx.either.Either
import com.google.android.material.textfield.TextInputLayout

/** Typing in the current password field clears its error. */
fun watchCurrentPassword(context: Context, input: EditText, layout: TextInputLayout) = CountryLookup.clearErrorOnEdit(input, layout)

/** Typing in the new password field clears its error. */
fun watchNewPassword(context: Context, input: EditText, layout: TextInputLayout) = CountryLookup.clearErrorOnEdit(input, layout)

/**
 * Only blank text fails: three spaces fail, while " abc " passes unchanged.
 */
fun validateCurrentPassword(context: Context, input: EditText, layout: TextInputLayout): Either<String, Unit> =
    CountryLookup.check(input.text.toString().isNotBlank(), "Please enter your current password.", layout)

fun validateNewPassword(context: Context, input: EditText, layout: TextInputLayout): Either<String, Unit> =
    CountryLookup.check(input.text.toString().isNotBlank(), "Please enter a new password.", layout)

/**
 * True for any collection with at least one element.
 */
fun <T> Collection<T>.hasEntries() = isNotEmpty()
