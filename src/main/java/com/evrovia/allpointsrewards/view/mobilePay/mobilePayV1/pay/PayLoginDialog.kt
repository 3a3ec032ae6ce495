/*
 * Collects an email and PIN in a dialog, gets an auth token from the payment service, saves the
 * session, then either activates a pump after a distance check or shows a token and QR code for
 * the cashier. onCreate takes two service instances from the host PayActivity, onCreateDialog
 * builds the form, and onResume attaches the real click handler that starts handlePayment. The Rx
 * chain is kept in paymentRequest and disposed in onDestroyView. The delayed progress-message
 * timer lives in the companion's callback and is disposed when the request finishes and in
 * onPause.
 */
package com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay

import android.annotation.SuppressLint
import android.app.Dialog
import android.app.ProgressDialog
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.evrovia.allpointsrewards.core.api.UnitConverter
import com.evrovia.allpointsrewards.core.config.storeRadius
import com.evrovia.allpointsrewards.core.config.ziplineMerchantId
import com.evrovia.allpointsrewards.core.lifecycle.HasLocationMixin
import com.evrovia.allpointsrewards.core.lifecycle.requestLocation
import com.evrovia.allpointsrewards.core.session.SessionPreferences
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.ActivateStorePump
import com.evrovia.allpointsrewards.model.ActivateStorePumpResponse
import com.evrovia.allpointsrewards.model.AuthToken
import com.evrovia.allpointsrewards.model.AuthTokenResponse
import com.evrovia.allpointsrewards.model.CancelCardTransaction
import com.evrovia.allpointsrewards.model.GenerateQRBitmap
import com.evrovia.allpointsrewards.model.StorePump
import com.evrovia.allpointsrewards.model.ZiplineService
import com.evrovia.allpointsrewards.model.saveZiplineInstance
import com.evrovia.allpointsrewards.rx.either.Either
import com.evrovia.allpointsrewards.rx.either.EitherDefaults
import com.evrovia.allpointsrewards.rx.either.flatMap
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.flatMap
import com.evrovia.allpointsrewards.view.logThrowable
import com.evrovia.allpointsrewards.view.connectivity.applyConnectivityRetry
import com.evrovia.allpointsrewards.view.connectivity.singleWithCallbacks
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity.Companion.Location.PUMP
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pay.PayActivity.Companion.Location.STORE
import com.evrovia.allpointsrewards.view.mobilePay.mobilePayV1.pumpTransactionCompleteScreen.PumpTransactionCompleteActivity
import com.evrovia.allpointsrewards.view.registrationScreen.form.CountryLookup
import com.evrovia.giant.R
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit

class PayLoginDialog : DialogFragment() {
	@SuppressLint("InflateParams")
	override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
		val email = arguments?.getString("email")

		// The layout is inflated with no parent because the AlertDialog owns it, which is why the
		// lint warning is suppressed.
		dialogLayout = requireActivity().layoutInflater.inflate(R.layout.pay_login_dialog, null)
		val dialogText = dialogLayout.findViewById<TextView>(R.id.text)
		emailInput = dialogLayout.findViewById(R.id.input_email)
		pinInput = dialogLayout.findViewById(R.id.input_pin)
		// The PIN gets focus first because the email field may arrive pre-filled from the "email"
		// argument.
		pinInput.requestFocus()
		emailInputLayout = dialogLayout.findViewById(R.id.input_layout_email)
		pinInputLayout = dialogLayout.findViewById(R.id.input_layout_pin)

		CountryLookup.bindEmailField(requireContext(), email, emailInput, emailInputLayout)
		CountryLookup.setupPinField(requireContext(), pinInput, pinInputLayout)

		dialogText.text = getString(R.string.zipline_login, getString(R.string.mobile_pay_card_name))

		// The positive button gets a null listener here; its working listener is set in onResume,
		// once the dialog exists and the button can be fetched.
		return AlertDialog.Builder(requireActivity())
				.setView(dialogLayout)
				.setPositiveButton(
						when (arguments?.getSerializable("extraLocation") as PayActivity.Companion.Location) {
							// The label depends on the "extraLocation" argument, which newInstance
							// always sets; the cast throws if it is missing.
							STORE -> getString(R.string.authorize_payment)
							PUMP -> getString(R.string.authorize_pump)
						}, null)
				.setNegativeButton(getString(R.string.cancel), null)
				.setCancelable(false)
				.create()
	}

	@SuppressLint("InflateParams")
	override fun onResume() {
		super.onResume()
		// getButton only returns the button after the dialog has been created, so this runs in
		// onResume rather than onCreateDialog.
		val alertDialog = dialog as AlertDialog
		val alertPositiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE)
		//Overriding the handler to prevent dialog close on invalid input data
		val dialog = ProgressDialog(requireActivity())
		dialog.setMessage(getString(R.string.processing_with_ellipsis))
		dialog.setCancelable(false)
		// Each click runs handlePayment, and its Either result is ignored, so failed validation
		// leaves this dialog open for correction.
		alertPositiveButton.setOnClickListener {
			handlePayment(dialog)
		}
	}

	override fun onPause() {
		super.onPause()
		// Only the delayed message timer is stopped here; the payment request itself survives
		// until onDestroyView.
		callback?.dispose()
	}

	/**
	 * Any response with a non-zero error ID becomes a PaymentException, so downstream steps only
	 * ever see successful tokens.
	 */
	private fun requestAuthToken(email: String, pin: String): Single<AuthTokenResponse> =
			ziplineService
					.getAuthToken("", AuthToken(
							Email = email,
							PIN = pin,
							MerchantID = ziplineMerchantId,
							ReturnPseudoCardNumber = false
					))
					.compose(applyConnectivityRetry())
					.flatMap(AuthTokenResponseMapper::checkAuthToken)

	/**
	 * Uses the 60-second-timeout service instance and applies the same error-ID check as the token
	 * request.
	 */
	private fun requestActivation(token: String, pumpNumber: Int, storeNumber: String, storeCode: String): Single<ActivateStorePumpResponse> =
			ziplineService60SecondTimeout
					.activateStorePump("", ActivateStorePump(token, StorePump(pumpNumber, storeNumber, storeCode), ziplineMerchantId))
					.compose(applyConnectivityRetry())
					.flatMap(ActivatePumpResponseMapper::checkActivation)

	/**
	 * Each validation step returns an Either, and a Left stops the chain, so the network request
	 * starts only when both the email and the PIN pass. The method returns Right Unit as soon as
	 * the request is started, not when it finishes.
	 */
	private fun handlePayment(dialog: ProgressDialog) = EitherDefaults.rightUnit()
			.flatMap {
				CountryLookup.validateEmail(requireActivity(), emailInput, emailInputLayout)
			}.flatMap {
				CountryLookup.validatePin(requireActivity(), pinInput, pinInputLayout)
			}.flatMap {
				val location = arguments?.getSerializable("extraLocation") as PayActivity.Companion.Location
				// The -1 fallback applies only when arguments is null. newInstance skips
				// "pumpNumber" when it is null, and Bundle.getInt then returns 0.
				val pumpNumber = arguments?.getInt("pumpNumber") ?: -1
				val storeNumber = arguments?.getString("storeNumber") ?: ""
				val storeCode = arguments?.getString("storeCode") ?: ""
				val email = emailInput.text.toString()
				val pin = pinInput.text.toString()
				val locationAccuracy = arguments?.getFloat("extraLocationAccuracy") ?: 0F
				val storeLatitude = arguments?.getDouble("extraStoreLatitude") ?: Double.NaN
				val storeLongitude = arguments?.getDouble("extraStoreLongitude") ?: Double.NaN

				// The token request and the session save run on the io scheduler; the chain
				// switches to the main thread before the location request and all UI work.
				paymentRequest = requestAuthToken(email, pin)
						.subscribeOn(Schedulers.io())
						.observeOn(Schedulers.io())
						.flatMap(SaveInstanceMapper::saveSession)
						.observeOn(AndroidSchedulers.mainThread())
						.flatMap { authToken ->
							when (location) {
								// The host activity must implement HasLocationMixin, or this cast
								// throws.
								PUMP -> (requireActivity() as HasLocationMixin).requestLocation(
										60F,
										10L).toSingle()
										.flatMap { deviceLocation ->
											val distanceBetweenLocations = FloatArray(1)
											// distanceBetween writes the distance in meters into
											// the first slot of the array.
											Location.distanceBetween(
													deviceLocation.latitude,
													deviceLocation.longitude,
													storeLatitude,
													storeLongitude,
													distanceBetweenLocations
											)

											// The allowed distance is the store radius plus the
											// passed-in accuracy plus the device fix's accuracy.
											// For example, if the radius converts to 800 m, the
											// saved accuracy is 20 and the device accuracy is 15,
											// then any distance up to 835 m activates the pump.
											if (distanceBetweenLocations[0] <= UnitConverter.milesToMeters(storeRadius.toDouble()) + locationAccuracy + deviceLocation.accuracy) {
												requestActivation(authToken.token, pumpNumber, storeNumber, storeCode)
														.map { pumpAuth(authToken) }
											} else {
												// This error goes to the OutOfRangeException branch
												// below, which backs out of the screen.
												Single.error(OutOfRangeException(getString(R.string.store_out_of_range)))
											}
										}
								// Store payments skip the location check and activation entirely.
								STORE -> Single.just(storeAuth(authToken))
							}
						}
						.compose(singleWithCallbacks(
								onSubscribed = {
									if (!requireActivity().isFinishing) {
										// The progress dialog is only shown while the activity is
										// alive, so no window is attached to a finishing activity.
										dialog.show()
										//For pumps, point the user to the pump display after a short delay
										if (location == PUMP) {
											// The timer is kept in the companion, so a single
											// reference is shared by every instance of this
											// dialog.
											callback = Observable.just(Unit)
													.delay(resources.getInteger(R.integer.mobile_pay_blocking_pump_message_delay_ms).toLong(), TimeUnit.MILLISECONDS)
													.observeOn(AndroidSchedulers.mainThread())
													.subscribe({ dialog.setMessage(getString(R.string.please_see_pump_display_for_next_steps)) }, ErrorLogger)
										}
									}
								},
								onFinish = {
									if (!requireActivity().isFinishing) {
										// The progress dialog is hidden, not dismissed, on both
										// success and error, and the pending message swap is
										// cancelled.
										dialog.hide()
										callback?.dispose()
									}
								}
						)).subscribe({ data ->
							SessionPreferences.setMobilePayEmail(email)

							// The email is saved before branching, so both outcomes remember it
							// for the next login.
							when (data) {
								is Either.Left -> {
									// The third and fourth components of the Left value are taken
									// as the session ID and the token for the transaction record.
									val (_, _, sessionID, token) = data.value
									// This dialog is dismissed before the completion screen starts
									// and the host activity finishes.
									dismiss()
									showTransactionComplete(CancelCardTransaction(
											sessionID,
											token,
											StorePump(pumpNumber, storeNumber, storeCode),
											ziplineMerchantId))
									requireActivity().finish()
								}
								is Either.Right -> {
									val (_, _, _, token) = data.value
									val v = layoutInflater.inflate(R.layout.zipline_token_instore_view, null)
									val tokenView = v.findViewById<TextView>(R.id.token)
									val qrView = v.findViewById<ImageView>(R.id.qr)
									tokenView.text = token
									// Draws the token as a black QR code into qrView, next to the
									// printed token.
									GenerateQRBitmap(qrView, Color.BLACK, token).execute()
									AlertDialog.Builder(requireActivity())
											.setTitle(getString(R.string.display_code_to_cashier))
											.setView(v)
											.setPositiveButton(getString(R.string.done), { _, _ ->
												//just dismiss the dialog and finish the activity
												dismiss()
												// Pressing Done closes both this dialog and the host
												// activity.
												requireActivity().finish()
											})
											.setCancelable(false)
											.show()
								}
							}
						}, { throwable ->
							Option(throwable)
									.flatMap { t ->
										when (t) {
											is PaymentException -> {
												// A service error is shown as-is and the login
												// dialog stays open for another try; returning empty
												// skips logging and the generic handler.
												AlertDialog.Builder(requireActivity())
														.setMessage(t.message)
														.setPositiveButton(getString(R.string.ok), null)
														.setCancelable(false)
														.show()
												Option.empty<Throwable>()
											}
											is OutOfRangeException -> {
												// Pressing OK on the out-of-range message sends a
												// back press to the host activity.
												AlertDialog.Builder(requireActivity())
														.setMessage(t.message)
														.setPositiveButton(getString(R.string.ok), { _, _ ->
															requireActivity().onBackPressed()
														})
														.setCancelable(false)
														.show()
												Option.empty<Throwable>()
											}
											else -> {
												// Every other error continues down the chain to
												// logging and the generic handler.
												Option(t)
											}
										}
									}.flatMap { error ->
										logThrowable(error)
										// The error is logged first, then passed to the activity's
										// shared error handler.
										Option(error).flatMap(buildErrorHandler(requireActivity()))
									}
						})

				// handlePayment returns Right Unit once the request has been started.
				EitherDefaults.rightUnit()
			}

	private fun showTransactionComplete(transaction: CancelCardTransaction) {
		// Starts the completion screen with request code 590 and the store coordinates; a missing
		// coordinate is passed as NaN.
		PumpTransactionCompleteActivity.start(
				requireContext(),
				REQUEST_COMPLETE,
				transaction,
				arguments?.getDouble("extraStoreLatitude") ?: Double.NaN,
				arguments?.getDouble("extraStoreLongitude") ?: Double.NaN)
	}

	override fun onDestroyView() {
		// Disposing the request here stops its callbacks from reaching views and the activity
		// after the view is gone.
		paymentRequest?.dispose()
		paymentRequest = null
		super.onDestroyView()
	}

	private object AuthTokenResponseMapper {
		fun checkAuthToken(v: AuthTokenResponse): Single<AuthTokenResponse> =
				if (v.error.ID == 0) {
					Single.just(v)
				} else {
					Single.error(PaymentException(v.error.message))
				}
	}

	private object SaveInstanceMapper {
		/**
		 * The same response is passed on only after the session save completes, and a failed save
		 * fails the whole chain.
		 */
		fun saveSession(authToken: AuthTokenResponse): Single<AuthTokenResponse> = saveZiplineInstance(authToken.sessionID, authToken.token).toSingleDefault(authToken)
	}

	private object ActivatePumpResponseMapper {
		fun checkActivation(v: ActivateStorePumpResponse): Single<ActivateStorePumpResponse> =
				if (v.error.ID == 0) {
					Single.just(v)
				} else {
					Single.error(PaymentException(v.error.message))
				}
	}

	/**
	 * These two fields are set in onCreate from the host activity and are used before any request
	 * is made.
	 */
	private lateinit var ziplineService: ZiplineService
	private lateinit var ziplineService60SecondTimeout: ZiplineService
	private lateinit var pinInput: TextInputEditText
	private lateinit var emailInput: TextInputEditText
	private lateinit var pinInputLayout: TextInputLayout
	private lateinit var emailInputLayout: TextInputLayout
	private lateinit var dialogLayout: View
	private var paymentRequest: Disposable? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The host must be a PayActivity, or these casts throw.
		ziplineService = (requireActivity() as PayActivity).ziplineService
		ziplineService60SecondTimeout = (requireActivity() as PayActivity).ziplineService60SecondTimeout
	}

	companion object {
		private const val REQUEST_COMPLETE = 590

		/**
		 * Null arguments are stored as defaults: 0F for accuracy and NaN for the coordinates.
		 * pumpNumber is left out entirely when it is null.
		 */
		fun newInstance(location: PayActivity.Companion.Location,
										paymentCardName: String?,
										pumpNumber: Int?,
										storeNumber: String?,
										storeCode: String?,
										storeLatitude: Double?,
										storeLongitude: Double?,
										email: String?,
										locationAccuracy: Float?): PayLoginDialog {
			val dialog = PayLoginDialog()
			val bundle = Bundle()
			bundle.putString("paymentCard", paymentCardName)
			pumpNumber?.let {
				bundle.putInt("pumpNumber", it)
			}
			bundle.putString("storeNumber", storeNumber)
			bundle.putString("storeCode", storeCode)
			bundle.putString("email", email)
			bundle.putSerializable("extraLocation", location)
			bundle.putFloat("extraLocationAccuracy", locationAccuracy ?: 0F)
			bundle.putDouble("extraStoreLatitude", storeLatitude ?: Double.NaN)
			bundle.putDouble("extraStoreLongitude", storeLongitude ?: Double.NaN)
			dialog.arguments = bundle
			return dialog
		}

		fun show(activity: AppCompatActivity,
						 location: PayActivity.Companion.Location,
						 paymentCardName: String?,
						 pumpNumber: Int?,
						 storeNumber: String?,
						 storeCode: String?,
						 storeLatitude: Double?,
						 storeLongitude: Double?,
						 email: String?,
						 locationAccuracy: Float?) {
			// The dialog is added under the tag "payDialog".
			newInstance(location, paymentCardName, pumpNumber, storeNumber, storeCode, storeLatitude, storeLongitude, email, locationAccuracy)
					.show(activity.supportFragmentManager, "payDialog")
		}

		/**
		 * Holds the current delayed-message subscription; a new one replaces it on each pump
		 * request.
		 */
		var callback: Disposable? = null
	}
}
