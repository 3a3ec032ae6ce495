/*
 * An Android screen that links a rewards card to the signed-in user. The card comes as CardData
 * from the launching intent. Typed input is checked against an alphanumeric pattern, and the menu
 * action posts the link through CardsService. If the server answers with a signup URL, the screen
 * fetches the profile and can resolve city and state from the postal code. It then posts a form to
 * that URL, asks for confirmation, opens a web view and repeats the link post on the next
 * onResume. Two disposables hold the in-flight link and signup chains, and onDestroy disposes
 * both.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount

import android.app.Activity
import android.app.ProgressDialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.evrovia.allpointsrewards.network.currentAuthHeader
import com.evrovia.allpointsrewards.core.session.LoggedInUserKey
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.AddressComponent
import com.evrovia.allpointsrewards.model.AddressData
import com.evrovia.allpointsrewards.model.AddressService
import com.evrovia.allpointsrewards.model.CardData
import com.evrovia.allpointsrewards.model.CardsPostBody
import com.evrovia.allpointsrewards.model.CardsService
import com.evrovia.allpointsrewards.model.v1Service.ConsumerResponse
import com.evrovia.allpointsrewards.rx.nullable.unitIf
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull
import com.evrovia.allpointsrewards.rx.option.toSome
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.confirmDialog
import com.evrovia.allpointsrewards.view.connectivity.connectivityDialogs
import com.evrovia.allpointsrewards.view.connectivity.fetchProfile
import com.evrovia.allpointsrewards.view.connectivity.consumerGuid
import com.evrovia.allpointsrewards.view.connectivity.maybeWithCallbacks
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.ensureHttps
import com.evrovia.allpointsrewards.view.formatDate
import com.evrovia.allpointsrewards.view.retailerValue
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarMixin
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.webViewActivity.WebViewActivity
import com.evrovia.giant.R
import com.squareup.picasso.Picasso
import io.reactivex.Maybe
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import retrofit2.HttpException
import retrofit2.Response
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.regex.Pattern

class AddRewardCardActivity : AppCompatActivity(), HasConnectivity, MenuHost {
    companion object {
        /**
         * Taken from the companion object's hash code, so it is fixed for one process but can
         * differ between launches; a negative hash gives a negative value, anywhere from -65534 to
         * 65534.
         */
        val requestCode = this.hashCode() % 65535
        /**
         * CASE_INSENSITIVE lets lowercase letters pass; spaces, dashes and other punctuation never
         * match.
         */
        private val ALPHANUMERIC_PATTERN = Pattern.compile("[A-Z0-9]+", Pattern.CASE_INSENSITIVE)
    }

    override lateinit var toolbarMixin: ToolbarMixin
    override lateinit var connectivityMixin: ConnectivityHost
    private var cardsService: CardsService? = null
    private var addressService: AddressService? = null
    private lateinit var cardData: CardData
    private lateinit var inputLayoutCardNumber: TextInputLayout
    private lateinit var inputCardNumber: TextInputEditText
    /**
     * Shared by the menu-driven link and the retry in onResumeAction; each new link request
     * disposes the previous one first.
     */
    private var linkDisposable: Disposable? = null
    /**
     * One-shot work for the next onResume, set only after the signup web view is launched so the
     * link is retried when the user returns.
     */
    private var onResumeAction: (() -> Unit)? = null
    private var addressDisposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_reward_card)
        toolbarMixin = ToolbarMixin(this)
        setupToolbar()
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener {
            onBackPressed()
        }
        connectivityMixin = ConnectivityHost(this)

        (application as AllPointRewardsApplication).run {
            cardsService = oniNetwork.retrofit.create(CardsService::class.java)
            addressService = oniNetwork.retrofit.create(AddressService::class.java)
        }

        // Without a CARD_DATA extra, setup stops here and the lateinit card and input fields stay
        // unassigned.
        val intCardData = intent.getParcelableExtra<CardData>("CARD_DATA") ?: return
        cardData = intCardData

        // Setup the description text
        findViewById<TextView>(R.id.description).apply {
            text = cardData.description
        }

        // Setup the Picasso images
        cardData.mediaUrl?.let { url ->
            if (url.isNotBlank()) Picasso.get().load(url.ensureHttps().nullIfBlank()).into(findViewById<ImageView>(R.id.rewardCardImage))
        }

        // Set up errors
        inputLayoutCardNumber = findViewById(R.id.inputLayoutCardNumber)
        with (inputLayoutCardNumber) {
            isErrorEnabled = true
            // Rename the field for rewards_tag cards
            val tagText = this@AddRewardCardActivity.findViewById<TextView>(R.id.tagText)
            // The comparison ignores case, and a null cardType is treated as an ordinary card
            // number.
            if (cardData.cardType?.equals("rewards_tag", ignoreCase = true) == true) {
                hint = getString(R.string.consumer_id)
                tagText.visibility = View.VISIBLE
            } else {
                hint = getString(R.string.enter_your_card_number)
            }
        }

        // Set up the input numbers text field for card validation
        inputCardNumber = findViewById(R.id.inputCardNumber)
        with (inputCardNumber) {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    val rewardCardNumber = s?.toString()
                    when {
                        // Valid text clears the error, while non-empty invalid text sets it. Empty
                        // text leaves whatever error was already shown; for example "AB12" clears
                        // it, "AB-12" sets it, and deleting everything keeps the last state.
                        rewardCardNumber?.let { isValidCardNumber(it) } == true -> inputLayoutCardNumber.error = null
                        !rewardCardNumber.isNullOrEmpty() -> inputLayoutCardNumber.error = getString(R.string.invalid_card_number)
                    }
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    // Not needed for this purpose
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // Not needed for this purpose
                }
            })
        }

        // Set up the link, if available
        val linkArea = findViewById<LinearLayout>(R.id.link)
        val linkLabel = findViewById<TextView>(R.id.linkLabel)
        val link = cardData.link
        // The link row is hidden when there is no link or its URL is blank, so the click listener
        // below only exists for a usable URL.
        if (link == null || link.url.isNullOrBlank()) {
            linkArea.visibility = View.GONE
        } else {
            linkLabel.text = cardData.link?.label
            linkArea.setOnClickListener {
                // The URL is read again from cardData at click time rather than captured from the
                // local value.
                cardData.link?.url?.let { url ->
                    WebViewActivity.startWithUrl(this, url)
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.add_reward_menu, menu)
        // Only zipline_payment_card cards retitle the submit item; every other type keeps the
        // title from the menu resource.
        if (cardData.cardType?.equals("zipline_payment_card", ignoreCase = true) == true) {
            val submit = menu.findItem(R.id.link_card)
            submit.title = getString(R.string.submit_with_padding)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.link_card -> {
                val rewardCardNumber = inputCardNumber.text?.toString()
                when {
                    // Validation runs again here because the text watcher only shows an error and
                    // does not block the action.
                    rewardCardNumber != null && isValidCardNumber(rewardCardNumber) -> {
                        var progressDialog: ProgressDialog? = null
                        // Disposing the earlier subscription keeps repeated taps from running two
                        // link posts at once.
                        linkDisposable?.dispose()
                        linkDisposable = postCardLink(rewardCardNumber, cardData.cardType)
                            .compose(singleWithCallbacks({
                                // The first callback shows a blocking progress dialog; the second
                                // dismisses it unless the activity is already finishing.
                                progressDialog = ProgressDialog.show(this, null, getString(R.string.linking), true)
                            }, {
                                if (!isFinishing) progressDialog?.dismiss()
                            }))
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe({ cardData ->
                                val signupUrl = cardData?.signupUrl
                                // A signup URL means the card needs the extra registration path in
                                // linkZiplineCard instead of the status handling below.
                                if (signupUrl != null) {
                                    linkZiplineCard(rewardCardNumber, signupUrl)
                                } else {
                                    // ACTIVE, PENDING and FAILED all count as linked and close
                                    // this screen after opening the modify screen, but only ACTIVE
                                    // shows the toast. NONE or an unrecognised name (null) shows
                                    // the not-linked toast and keeps the screen open, and any
                                    // other status does nothing.
                                    when (val status = CardStatus.fromName(cardData?.status?.type)) {
                                        CardStatus.ACTIVE, CardStatus.PENDING, CardStatus.FAILED -> {
                                            if (status == CardStatus.ACTIVE) {
                                                Toast.makeText(this, getString(R.string.linked_with_exclamation), Toast.LENGTH_LONG).show()
                                            }
                                            cardData?.let { startModifyRewardCard(this, it) }
                                            finish()
                                        }
                                        // If something went wrong, display an error message.
                                        CardStatus.NONE, null -> {
                                            Toast.makeText(this, getString(R.string.not_linked), Toast.LENGTH_LONG).show()
                                        }
                                        else -> {}
                                    }
                                }
                            }, { error ->
                                val errorOption = Option.of(error)
                                val handleError = buildErrorHandler()
                                // Errors go to the handler from buildErrorHandler; the
                                // Option.none() fallback value is discarded.
                                errorOption.getOrNull()?.let(handleError) ?: Option.none()
                            })

                        true
                    }
                    else -> {
                        // Returning true consumes the item, so the only feedback for bad input is
                        // this error on the field.
                        inputLayoutCardNumber.error = getString(R.string.invalid_card_number)
                        true
                    }
                }
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onBackPressed() {
        // Every back navigation, including the toolbar arrow wired to onBackPressed, reports
        // RESULT_OK to the caller.
        setResult(Activity.RESULT_OK)
        super.onBackPressed()
    }

    private fun postCardLink(rewardCardNumber: String, cardType: String?): Single<CardData> {
        // The request ID comes from consumerGuid. If that Maybe is empty, toSingle fails with
        // NoSuchElementException and no post is made.
        return consumerGuid()
            .toSingle()
            .flatMap { requestId ->
                val service = cardsService ?: return@flatMap Single.error(Exception("cardsService is null"))
                // The post carries the auth header, the stored user key (an empty string when none
                // is stored), the consumer GUID as request ID and the card body. A null result
                // from postCards becomes the same error as a missing service.
                val request = service.postCards(
                    currentAuthHeader(),
                    LoggedInUserKey.load()?.userKey.orEmpty(),
                    requestId,
                    CardsPostBody(rewardCardNumber, cardType, appRetailerId = retailerValue)
                )?.compose(connectivityDialogs())
                    ?: return@flatMap Single.error(Exception("cardsService is null"))
                return@flatMap request
            }
    }

    override fun onResume() {
        super.onResume()
        // The action runs after super.onResume and is cleared at once, so it fires on only one
        // resume.
        onResumeAction?.invoke()
        onResumeAction = null
    }

    // Sends the user's profile to the signup form, then links the card once the user comes back.
    private fun linkZiplineCard(cardNumber: String, signupUrl: String) {
        var progressDialog: ProgressDialog? = null
        addressDisposable?.dispose()

        // The profile Single is turned into a Maybe so the whole chain can be gated by the
        // Maybe-based confirmation dialog later.
        addressDisposable = fetchProfile()
            .toMaybe()
            .flatMap { profile ->
                val postalCode = profile.postalCode
                when {
                    // A blank postal code skips the lookup. A failed lookup also becomes
                    // Option.none(), so the form is still posted, with empty city and state.
                    postalCode.isNullOrBlank() -> Single.just<Option<AddressData?>>(Option.none())
                    else -> lookupAddress(zipCode = postalCode)
                        .map<Option<AddressData?>> { it.toSome() }
                        .onErrorReturn { Option.none() }
                }
                    .flatMap { addressData -> submitCardRequest(signupUrl, cardNumber, profile, addressData.getOrNull()) }
                    .toMaybe()
            }
            .compose(maybeWithCallbacks({
                progressDialog = ProgressDialog.show(this, null, getString(R.string.your_request_is_being_processed), true)
            }, {
                if (!isFinishing) progressDialog?.dismiss()
            }))
            .flatMap { data -> buildSignupDialog().flatMap { Maybe.just(data) } }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ data ->
                WebViewActivity.startWithData(this, signupUrl.replace("/", ""), data, title = "", navigationResourceDrawable = R.drawable.ic_close_white_24dp)
                // Set after starting the web view, so this activity's next onResume (normally on
                // returning from the web view) posts the link again with the same number.
                onResumeAction = {
                    var linkProgressDialog: ProgressDialog? = null
                    linkDisposable?.dispose()
                    linkDisposable = postCardLink(cardNumber, cardData.cardType)
                        .compose(singleWithCallbacks({
                            linkProgressDialog = ProgressDialog.show(this, null, getString(R.string.your_request_is_being_processed), true)
                        }, {
                            if (!isFinishing) linkProgressDialog?.dismiss()
                        }))
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe({ card ->
                            // If the zipline card is active, pending or failed, display the success alert:
                            when (CardStatus.fromName(card?.status?.type)) {
                                // Here ACTIVE, PENDING and FAILED all show a success alert.
                                // Dismissing the alert, not tapping OK alone, opens the modify
                                // screen and finishes this activity.
                                CardStatus.ACTIVE, CardStatus.PENDING, CardStatus.FAILED -> {
                                    AlertDialog.Builder(this)
                                        .setTitle(getString(R.string.success_with_exclamation))
                                        .setMessage(getString(R.string.zipline_card_linked))
                                        .setPositiveButton(getString(R.string.ok), null)
                                        .setOnDismissListener {
                                            card?.let { linkedCard -> startModifyRewardCard(this, linkedCard) }
                                            finish()
                                        }
                                        .create()
                                        .show()
                                }

                                // If something went wrong, display an error message.
                                CardStatus.NONE, null -> {
                                    Toast.makeText(this, getString(R.string.not_linked), Toast.LENGTH_LONG).show()
                                }
                                else -> {}
                            }
                        }, { error ->
                            val errorOption = Option.of(error)
                            val handleError = buildErrorHandler()
                            errorOption.getOrNull()?.let(handleError) ?: Option.none()
                        })
                }
            }, { error ->
                val errorOption = Option.of(error)
                val handleError = buildErrorHandler()
                errorOption.getOrNull()?.let(handleError) ?: Option.none()
            })
    }

    private fun lookupAddress(zipCode: String): Single<AddressData> {
        // A missing service, or a null call from getAddress, surfaces as an error that the caller
        // turns into Option.none().
        val service = addressService ?: return Single.error(Exception("addressService is null"))
        // The postal code goes in as the address query, with the key read from string resources.
        val request = service.getAddress(address = zipCode, key = getString(R.string.gcp_api_key))?.compose(connectivityDialogs())
            ?: return Single.error(Exception("addressService is null"))
        return request
    }

    private fun submitCardRequest(
        url: String,
        cardNumber: String,
        response: ConsumerResponse?,
        address: AddressData?
    ): Single<String> {
        // Looks up the given component type in the first address result
        fun findComponent(type: String): AddressComponent? {
            // Only the first result is searched, and the first component whose types list holds
            // the type wins.
            return address?.results?.firstOrNull()
                ?.address_components?.firstOrNull { component -> component?.types?.any { it == type } == true }
        }
        // The status must be exactly "OK". Anything else, such as "ZERO_RESULTS" or a null
        // address, makes both city and state empty strings.
        val isOk = address?.status == "OK"
        // City takes the component's long_name and state takes the short_name of the first-level
        // administrative area.
        val city = unitIf(isOk)?.let { findComponent(type = "locality")?.long_name ?: "" } ?: ""
        val state = unitIf(isOk)?.let { findComponent(type = "administrative_area_level_1")?.short_name ?: "" } ?: ""
        // The form fields are filled from the profile, and the city and state are filled from the
        // address lookup.
        val requestBody = FormBody.Builder()
            .add("CardNumber", cardNumber)
            .add("FirstName", response?.firstName)
            .add("LastName", response?.lastName)
            .add("Email", response?.email)
            .add("Street", response?.addressLine1)
            .add("City", city)
            .add("State", state)
            .add("Zip", response?.postalCode)
            .add("MobilePhone", response?.cellNumber)
            .add("Birthdate", try {
                // Parsing expects text shaped like 1990-04-15 00:00:00Z in Locale.US. Any
                // exception, including one from a null birthDate, is logged and the field is sent
                // as an empty string.
                val serverBirthdate = SimpleDateFormat(
                    "yyyy-MM-dd HH:mm:ss'Z'",
                    Locale.US
                ).parse(response?.birthDate)
                formatDate("MM/dd/yyyy", serverBirthdate)
            } catch (e: Throwable) {
                logThrowable(e)
                ""
            })
            .build()
        // The form is posted to the signup URL the link response returned.
        val request = Request.Builder()
            .url(url)
            .post(requestBody)
            .build()
        return Single
            .create<String> { sse ->
                try {
                    // A fresh OkHttpClient is built for this one call. setCancellable ties
                    // disposal of the Single to cancelling the HTTP call.
                    val call = OkHttpClient().newCall(request)
                    sse.setCancellable { call.cancel() }
                    val response = FirebasePerfOkHttpClient.execute(call)
                    if (response.isSuccessful) {
                        // A successful response emits its body text, or an empty string when there
                        // is no body.
                        sse.onSuccess(response.body()?.string() ?: "")
                    } else {
                        // A non-success status is wrapped in a Retrofit HttpException, so the
                        // shared error handler sees it like any Retrofit failure.
                        sse.onError(HttpException(Response.error<Any>(response.body()!!, response)))
                    }
                } catch (t: IOException) {
                    // Only IOException is caught here; other exceptions are not routed through
                    // sse.onError.
                    sse.onError(t)
                }
            }
            .compose(connectivityDialogs())
    }

    /**
     * The returned Maybe comes from confirmDialog; the signup chain in linkZiplineCard continues
     * only when it emits.
     */
    private fun buildSignupDialog(): Maybe<Unit> {
        return confirmDialog(
            title = getString(R.string.success_with_exclamation),
            message = getString(R.string.complete_registration_message),
            positive = getString(R.string.proceed),
            negative = getString(R.string.cancel)
        )
    }

    /**
     * Examples: "A1b2" is true, "" is false, and "12 34" is false because of the space.
     */
    fun isValidCardNumber(cardNumber: String): Boolean
        = cardNumber.isNotEmpty()
            && ALPHANUMERIC_PATTERN.matcher(cardNumber).matches()

    override fun onDestroy() {
        // Both chains are disposed so that no pending callback shows dialogs or starts activities
        // after destruction.
        linkDisposable?.dispose()
        addressDisposable?.dispose()
        super.onDestroy()
    }
}
