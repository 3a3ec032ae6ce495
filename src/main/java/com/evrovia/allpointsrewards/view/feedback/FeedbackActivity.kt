/*
 * Builds a feedback screen from the FeedbackType in the launching intent: a title, a subject
 * spinner with a placeholder first entry, and a rating bar whose stars map to answer values. On
 * submit it requires a chosen subject and a comment that CommentValidator accepts. It then posts a
 * ConsumerFeedbackPostBody holding the subject answer and, if a rating was picked, the rating
 * answer. A successful reply shows a dialog that closes the screen and may send a Mixpanel event,
 * and failures go to the shared error handler. The request subscription lives in a
 * CompositeDisposable that onDestroy disposes.
 */
package com.evrovia.allpointsrewards.view.feedback

import android.os.Bundle
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.core.mixpanel.EventProperties
import com.evrovia.allpointsrewards.core.mixpanel.MixpanelEvent
import com.evrovia.allpointsrewards.core.share.ShareUtils
import com.evrovia.allpointsrewards.error.buildErrorHandler
import com.evrovia.allpointsrewards.model.ConsumerFeedbackPostBody
import com.evrovia.allpointsrewards.model.FeedbackQuestionAnswer
import com.evrovia.allpointsrewards.model.PostConsumerFeedbackService
import com.evrovia.allpointsrewards.rx.option.Option
import com.evrovia.allpointsrewards.rx.option.getOrNull as orNull
import com.evrovia.allpointsrewards.view.connectivity.ConnectivityHost
import com.evrovia.allpointsrewards.view.connectivity.HasConnectivity
import com.evrovia.allpointsrewards.view.connectivity.connectivityDialogs
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.launcher.MenuHost
import com.evrovia.allpointsrewards.view.launcher.ToolbarHolder
import com.evrovia.allpointsrewards.view.launcher.setupToolbar
import com.evrovia.allpointsrewards.view.nullIfBlank
import com.evrovia.giant.R
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_feedback.*

class FeedbackActivity : AppCompatActivity(), HasConnectivity, MenuHost {

	// Assigned in onCreate before setupToolbar() runs; reading it earlier throws
	// UninitializedPropertyAccessException.
	override lateinit var toolbarMixin: ToolbarHolder
	override lateinit var connectivityMixin: ConnectivityHost
	// Holds the feedback post subscription so onDestroy can cancel a request that is still in
	// flight.
	private val disposables = CompositeDisposable()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_feedback)
		connectivityMixin = ConnectivityHost(this)
		toolbarMixin = ToolbarHolder(this)
		setupToolbar()
		setSupportActionBar(toolbar)

		// Falls back to App when the extra is missing, so the screen still has questions to show.
		val feedbackType = intent.getParcelableExtra<FeedbackType>("FeedbackKey") ?: FeedbackType.App
		ratingBarTitle.text = feedbackType.title
		// Runs on every onCreate, so recreating the activity, for example on rotation, logs the
		// event again.
		AllPointRewardsApplication.instance.firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, Bundle().apply {
			putString(FirebaseAnalytics.Param.CONTENT_TYPE, NavigationKeys.feedbackTypeKey)
		})
		// Placeholder entry first, then one entry per subject
		val subjectList = ArrayAdapter<String>(this, R.layout.spinner_item)
		// The placeholder takes position 0, so spinner position n maps to subject index n - 1; for
		// example "Suggestion" at position 2 maps to index 1, answer id 2.
		subjectList.add(getString(R.string.select_positive))
		// map is used only for its side effect here: labels are added in array order.
		feedbackType.subjectQuestion.second.map { it.second }.map { subjectList.add(it) }
		subjectList.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
		subjectSpinner.adapter = subjectList

		// Rating value picked on the rating bar, null until one is chosen
		var rating: Int? = null
		ratingBar.onRatingBarChangeListener = RatingListener(feedbackType) { rating = it }

		val consumerFeedbackService = AllPointRewardsApplication.instance.oniNetwork.retrofit
			.create(PostConsumerFeedbackService::class.java)
		val commentValidator = CommentValidator()
		submitButton.setOnClickListener { _ ->
			if (subjectSpinner.selectedItemPosition == 0) {
				// Position 0 is the placeholder, so nothing is sent until a real subject is
				// selected.
				AlertDialog.Builder(this).setMessage(getString(R.string.feedback_validation_message))
					.setPositiveButton(getString(R.string.ok), null).setCancelable(false).show()
			} else {
				// Null when the view or its text is missing; the validator rejects null, which
				// shows the invalid-comment message.
				val comments = commentsEditText?.text?.toString()
				// Validate comments using regex
				if (commentValidator.isValidComment(comments)) {

					// Submit feedback
					val feedbackBody = ShareUtils.createFeedBackRequest()
					// Defaults to 0 when no entity was given, so App feedback is posted with
					// entity "0".
					val entityId = intent.getIntExtra("FeedbackActivityEntityIdKey", 0)
					// Subject answer, followed by the rating answer when a rating was picked
					val fqaList = listOf(
						listOf(FeedbackQuestionAnswer(
							comments,
							feedbackType.subjectQuestion.second.getOrNull(subjectSpinner.selectedItemPosition - 1)?.first?.toString(),
							feedbackType.subjectQuestion.first.toString()
						)),
						listOf(rating).asSequence().filterNotNull().map {
							// Runs only when rating is non-null, so rating.toString() is the
							// mapped star value; for example, 4 stars sends "4" with an empty
							// comment under rating question id 1.
							FeedbackQuestionAnswer("", rating.toString(), feedbackType.ratingQuestion.first.toString())
						}.toList()
					).flatten().toTypedArray()
					val entity = entityId.toString()
					val feedbackPostBody = ConsumerFeedbackPostBody(entity,
						fqaList,
						feedbackType.toString(),
						feedbackBody.appRetailerId, feedbackBody.appVersion, feedbackBody.deviceId,
						feedbackBody.latitude, feedbackBody.loginId, feedbackBody.longitude,
						feedbackBody.miles, feedbackBody.modelNumber, feedbackBody.osVersion, feedbackBody.osType)

					// A reply whose Success is not true becomes an error with a generic message,
					// so the error lambda handles both rejected submissions and failed calls;
					// results are delivered on the main thread for the dialogs.
					disposables.add(consumerFeedbackService.postFeedbackClaim(feedbackPostBody).compose(connectivityDialogs())
						.flatMap { consumerFeedbackData ->
							if (consumerFeedbackData.Success == true) Single.just(consumerFeedbackData.Message)
							else Single.error(Exception(getString(R.string.something_went_wrong_message)))
						}
						.observeOn(AndroidSchedulers.mainThread())
						.subscribe({
							// A blank server message is replaced by the default text, and
							// dismissing the dialog finishes the activity, so the screen closes
							// only after the user acknowledges it.
							AlertDialog.Builder(this)
								.setMessage(it.nullIfBlank() ?: getString(R.string.feedback_submitted))
								.setPositiveButton(getString(R.string.ok), null).setCancelable(false)
								.setOnDismissListener { finish() }.show()

							// No analytics event is sent when the server message is blank, even
							// though the submission succeeded.
							if (!it.isNullOrBlank()) {
								// The rating sent here is the raw star count from the rating bar,
								// not the mapped answer value, and the subject is the spinner
								// label.
								val eventProperties = mutableMapOf<String, Any?>(
										EventProperties.question to feedbackType.title, EventProperties.rating to ratingBar.rating.toInt(),
										EventProperties.subject to subjectSpinner.selectedItem.toString(),
										EventProperties.message to commentsEditText?.text?.toString())
								// Uses -1 as the default, unlike the 0 used for the request body,
								// so detail properties are added only when the intent actually
								// carries an entity id.
								if (intent.getIntExtra("FeedbackActivityEntityIdKey", -1) != -1) {
									eventProperties[EventProperties.detailId] = intent.getIntExtra("FeedbackActivityEntityIdKey", -1)
									eventProperties[EventProperties.detailName] = intent.getStringExtra("FeedbackActivityEntityNameKey")
									eventProperties[EventProperties.detailType] = feedbackType.name
								}
								MixpanelEvent.Feedback.send(eventProperties)
							}
						}, { throwable ->
							val error = Option.of(throwable)
							val handler = buildErrorHandler()
							// Hand the throwable to the error handler, if there is one
							error.orNull()?.let(handler) ?: Option.empty()
						}))
				} else {
					// Comment is not valid, display a validation message
					AlertDialog.Builder(this).setMessage(getString(R.string.invalid_feedback_message))
						.setPositiveButton(getString(R.string.ok), null).setCancelable(false).show()
				}
			}
		}
	}

	override fun onDestroy() {
		// Disposing first stops pending callbacks from opening dialogs or calling finish() on a
		// destroyed activity.
		disposables.dispose()
		super.onDestroy()
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
		// Treats the toolbar Up button as Back and returns true to mark the item as handled.
		android.R.id.home -> super.onBackPressed().let { true }

		else -> super.onOptionsItemSelected(item)
	}

	// Listener for rating bar changes
	private class RatingListener(private val feedbackType: FeedbackType, private val onRating: (Int?) -> Unit) :
			RatingBar.OnRatingBarChangeListener {
		/**
		 * fromUser is ignored, so programmatic rating changes also update the stored rating.
		 */
		override fun onRatingChanged(ratingBar: RatingBar?, rating: Float, fromUser: Boolean) {
			// Fractions are truncated, so 3.5 stars gives index 2 and value 3; zero stars gives
			// index -1, and getOrNull then clears the stored rating to null.
			val index = rating.toInt() - 1
			onRating(feedbackType.ratingQuestion.second.getOrNull(index))
		}
	}
}
