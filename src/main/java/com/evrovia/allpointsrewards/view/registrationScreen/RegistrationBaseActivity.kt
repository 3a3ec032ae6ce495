/*
 * Builds the profile form that subclasses use. It sets up the layout, toolbar, connectivity host,
 * birthday picker and country spinner, fills the fields from a ProfileData, reads them back in the
 * server's formats and checks them. The picked birthday is held as a Date and saved across
 * recreation; both the dialog and fillForm set it through onBirthdaySelected. The spinner lists
 * Country.values() in order, so a spinner position equals a Country ordinal, and both country and
 * fillForm depend on that.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.os.Bundle
import android.text.format.DateFormat
import android.widget.ArrayAdapter
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.evrovia.allpointsrewards.model.v1Service.RestrictionSetting
import com.evrovia.allpointsrewards.model.v1Service.RestrictionType
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.registrationScreen.form.BirthdayDialogFragment
import com.evrovia.allpointsrewards.view.registrationScreen.form.BirthdayListener
import com.evrovia.allpointsrewards.view.registrationScreen.form.Country
import com.evrovia.allpointsrewards.view.registrationScreen.form.CountryLookup
import com.evrovia.allpointsrewards.view.registrationScreen.form.ProfileData
import com.evrovia.giant.R
import com.google.android.material.textfield.TextInputLayout
import java.text.SimpleDateFormat
import java.util.Date
import java.util.GregorianCalendar
import java.util.Locale

/**
 * The profile form shared by sign-up and edit: its fields, the birthday picker, the country list
 * and the checks made before the form is sent.
 */
internal abstract class RegistrationBaseActivity : AppCompatActivity(), HasConnectivity, MenuHost, BirthdayListener {

    /**
     * Both mixins are lateinit and are set in onCreate, so reading either one earlier throws.
     */
    override lateinit var toolbarMixin: ToolbarHolder
    override lateinit var connectivityMixin: ConnectivityHost

    /** The server's form of a birth date, e.g. "1990-07-15 00:00:00Z". */
    private val serverDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss'Z'", Locale.US)
    private var birthday: Date? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The key is checked first because the Date is saved only when one was picked. Reading a
        // missing long would give 0, which would become a false birthday at the epoch.
        savedInstanceState?.takeIf { it.containsKey("birthday") }?.let { birthday = Date(it.getLong("birthday")) }
        // The layout must be set before the findViewById calls below, or they return null and the
        // listener setup fails.
        setContentView(R.layout.activity_profile)
        toolbarMixin = ToolbarHolder(this)
        setupToolbar { title = getString(R.string.profile) }
        connectivityMixin = ConnectivityHost(this)

        findViewById<EditText>(R.id.input_birthday).setOnClickListener {
            BirthdayDialogFragment().show(supportFragmentManager, "birthday")
        }
        findViewById<Spinner>(R.id.country).adapter = ArrayAdapter(this,
            android.R.layout.simple_spinner_dropdown_item, Country.values().map { it.getLocalizedName(this) })
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        birthday?.let { outState.putLong("birthday", it.time) }
    }

    fun titleView(): TextView = findViewById(R.id.profile_title)

    /**
     * Called by the dialog and by fillForm. It keeps the Date for birthDate and
     * onSaveInstanceState and shows it in the field in the device's medium date format.
     */
    override fun onBirthdaySelected(birthday: GregorianCalendar) {
        this.birthday = birthday.time
        // The same format BirthdayDialogFragment parses when it opens again
        findViewById<EditText>(R.id.input_birthday).setText(DateFormat.getMediumDateFormat(this).format(birthday.time))
    }

    /**
     * Values are trimmed, so an entry of only spaces counts as empty for the required checks.
     */
    fun text(id: Int) = findViewById<EditText>(id).text.toString().trim()

    fun isChecked(id: Int) = findViewById<CompoundButton>(id).isChecked

    /**
     * Empty when no birthday was picked; otherwise the Date written in serverDateFormat.
     */
    val birthDate get() = birthday?.let { serverDateFormat.format(it) } ?: ""

    /**
     * Maps the checked button to "M" or "F"; with no button checked the result is empty.
     */
    val gender get() = when (findViewById<RadioGroup>(R.id.gender).checkedRadioButtonId) {
        R.id.gender_male -> "M"
        R.id.gender_female -> "F"
        else -> ""
    }

    /**
     * Indexes Country.values() by the spinner position, which works because the adapter was built
     * from the same array.
     */
    val country get() = Country.values()[findViewById<Spinner>(R.id.country).selectedItemPosition]

    val restrictions get() = listOf(
        RestrictionSetting(RestrictionType.ALCOHOL.value, isChecked(R.id.restriction_alcohol)),
        RestrictionSetting(RestrictionType.TOBACCO.value, isChecked(R.id.restriction_tobacco)),
        RestrictionSetting(RestrictionType.LOTTERY.value, isChecked(R.id.restriction_lottery)))

    fun fillForm(data: ProfileData) {
        // Missing text values become empty fields instead of leaving the old text in place.
        mapOf(R.id.input_email to data.email, R.id.input_first_name to data.firstName, R.id.input_last_name to data.lastName,
            R.id.input_mobile to data.mobile, R.id.input_address to data.address, R.id.input_zip to data.zipCode)
            .forEach { (id, value) -> findViewById<EditText>(id).setText(value.orEmpty()) }
        // A birthday that does not parse in the server format is dropped by runCatching, and the
        // birthday stays unset.
        data.birthday?.let { runCatching { serverDateFormat.parse(it) }.getOrNull() }
            ?.let { onBirthdaySelected(GregorianCalendar().apply { time = it }) }
        // Gender is upper-cased before the match, so "m" checks the male button. Any other value
        // leaves the group as it is.
        when (data.gender?.uppercase(Locale.US)) {
            "M" -> findViewById<RadioGroup>(R.id.gender).check(R.id.gender_male)
            "F" -> findViewById<RadioGroup>(R.id.gender).check(R.id.gender_female)
        }
        // The ISO code is matched ignoring case. An unknown code leaves the spinner on its current
        // item.
        data.country?.let(CountryLookup::findByIsoCode)?.let { findViewById<Spinner>(R.id.country).setSelection(it.ordinal) }
        // Each Boolean? checks its box only when true, so a null clears the box.
        mapOf(R.id.restriction_alcohol to data.alcohol, R.id.restriction_tobacco to data.tobacco, R.id.restriction_lottery to data.lottery,
            R.id.alert_email to data.emailNotifications, R.id.alert_notifications to data.notifications, R.id.alert_text_message to data.textMessage)
            .forEach { (id, value) -> findViewById<CompoundButton>(id).isChecked = value == true }
    }

    /**
     * Names are required, the email must be well formed, the password (sign-up only) not blank and
     * the zip code must fit the chosen country. Every failed field shows its message.
     */
    fun validateForm(withPassword: Boolean): Boolean = listOf(
        required(R.id.input_first_name, R.id.input_layout_first_name),
        required(R.id.input_last_name, R.id.input_layout_last_name),
        CountryLookup.validateEmail(this, findViewById(R.id.input_email), findViewById(R.id.input_layout_email)) is Either.Right,
        !withPassword || CountryLookup.validatePassword(this, findViewById(R.id.input_password), findViewById(R.id.input_layout_password)) is Either.Right,
        CountryLookup.check(country.postalCodePattern.value.matcher(text(R.id.input_zip).uppercase(Locale.US)).matches(),
            "Please enter a valid zip code.", findViewById(R.id.input_layout_zip)) is Either.Right
    ).all { it }

    /**
     * Fails with the required message when the trimmed text is empty, and clears the layout's
     * error otherwise. validateForm builds all its checks into a list before calling all(), so
     * every field runs its check and shows its own error, not just the first failing one.
     */
    private fun required(inputId: Int, layoutId: Int) =
        CountryLookup.check(text(inputId).isNotEmpty(), "This field is required.", findViewById<TextInputLayout>(layoutId)) is Either.Right
}
