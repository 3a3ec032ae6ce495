package com.evrovia.allpointsrewards.view.feedback

import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import com.evrovia.allpointsrewards.view.logThrowable

enum class FeedbackType : Parcelable {
	App, Deal, Place, Reward;

	// Prompt shown above the rating bar
	val title: String
		get() = when (this) {
			App -> "How would you rate the app?"
			Deal -> "How would you rate this deal?"
			Place -> "How would you rate this place?"
			Reward -> "How would you rate this reward?"
		}

	// Question id and the value sent for each star of the rating bar
	val ratingQuestion: Pair<Int, Array<Int>>
		get() = when (this) {
			App, Deal, Place, Reward -> 1 to arrayOf(1, 2, 3, 4, 5)
		}

	// Question id and the (answer id, label) options of the subject spinner
	val subjectQuestion: Pair<Int, Array<Pair<Int, String>>>
		get() = when (this) {
			App, Deal, Place, Reward -> 3 to arrayOf(1 to "General", 2 to "Suggestion", 3 to "Problem")
		}

	// Opens FeedbackActivity for this type; the entity extras are put only when given.
	fun createIntent(context: Context, entityId: Int? = null, entityName: String? = null): Intent =
		Intent(context, FeedbackActivity::class.java).putExtra("FeedbackKey", this as Parcelable).apply {
			entityId?.let { putExtra("FeedbackActivityEntityIdKey", it) }
			entityName?.let { putExtra("FeedbackActivityEntityNameKey", it) }
		}

	override fun describeContents(): Int = 0

	override fun writeToParcel(dest: Parcel, flags: Int) {
		// Only the constant name is written; createFromParcel reads it back with valueOf.
		dest.writeString(name)
	}

	class Creator : Parcelable.Creator<FeedbackType> {
		override fun createFromParcel(source: Parcel): FeedbackType = try {
			valueOf(source.readString()!!)
		} catch (throwable: Throwable) {
			// An unknown or missing name is logged and falls back to App rather than failing.
			throwable.logThrowable()
			App
		}

		override fun newArray(size: Int): Array<FeedbackType?> = arrayOfNulls(size)
	}

	companion object {
		@JvmField
		val CREATOR = Creator()
	}
}
