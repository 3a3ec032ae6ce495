/*
 * Finds a Country by ISO code and checks the email, password and PIN fields for the profile and
 * password forms. check is the shared step: it sets or clears a TextInputLayout's error and
 * returns either EitherDefaults.unit or a Left holding the message. clearErrorOnEdit removes that
 * error as soon as the field's text changes.
 */
package com.evrovia.allpointsrewards.view.registrationScreen.form

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.Patterns
import android.widget.EditText
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults
import com.google.android.material.textfield.TextInputLayout
import java.util.regex.Pattern

/**
 * Countries by code, and the checks of the email, password and PIN fields. A failed check shows
 * its message on the field's layout and gives a Left with that message.
 */
object CountryLookup {
    /**
     * The regex is compiled the first time value is read, not when the Lazy is created.
     */
    fun lazyPattern(regex: String): Lazy<Pattern> = lazy { Pattern.compile(regex) }

    /**
     * Case is ignored and the first matching constant wins; no match gives null.
     */
    fun findByIsoCode(isoCode: String): Country? = Country.values().firstOrNull { it.isoCode.equals(isoCode, true) }

    /** Fills the field with the given email, if any; typing clears the shown error. */
    fun bindEmailField(context: Context, email: String?, input: EditText, layout: TextInputLayout) {
        email?.let { input.setText(it) }
        clearErrorOnEdit(input, layout)
    }

    fun setupPasswordInput(context: Context, input: EditText, layout: TextInputLayout) = clearErrorOnEdit(input, layout)

    fun setupPinField(context: Context, input: EditText, layout: TextInputLayout) = clearErrorOnEdit(input, layout)

    /**
     * Whitespace around the address is trimmed before it is matched against Android's
     * Patterns.EMAIL_ADDRESS.
     */
    fun validateEmail(context: Context, input: EditText, layout: TextInputLayout): Either<String, Unit> =
        check(Patterns.EMAIL_ADDRESS.matcher(input.text.toString().trim()).matches(), "Please enter a valid email address.", layout)

    /**
     * isNotBlank makes a password of only spaces fail, although the text itself is not trimmed.
     */
    fun validatePassword(context: Context, input: EditText, layout: TextInputLayout): Either<String, Unit> =
        check(input.text.toString().isNotBlank(), "Please enter your password.", layout)

    fun validatePin(context: Context, input: EditText, layout: TextInputLayout): Either<String, Unit> =
        check(input.text.toString().isNotBlank(), "Please enter your PIN.", layout)

    internal fun check(valid: Boolean, message: String, layout: TextInputLayout): Either<String, Unit> =
        if (valid) {
            // Clearing the error on success removes a message left over from an earlier failed
            // check.
            layout.error = null
            EitherDefaults.unit
        } else {
            layout.error = message
            Either.left(message)
        }

    internal fun clearErrorOnEdit(input: EditText, layout: TextInputLayout) {
        // Each call adds another watcher. Any change, including setText from code, clears the
        // error.
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                layout.error = null
            }
        })
    }
}
