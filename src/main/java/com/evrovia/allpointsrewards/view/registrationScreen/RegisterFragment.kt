/*
 * Shows the registration choice screen with sign-up, login and skip buttons. Each click reads its
 * flags and next intent from the hosting activity's launch intent at the time of the click.
 * Sign-up and login start their screens for a result under activityKey, with no transition
 * animation. Skip finishes the activity with the Skipped result, passing on the next intent only
 * when "skipStartsNextIntent" is set.
 */
package com.evrovia.allpointsrewards.view.registrationScreen

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.Fragment
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.allpointsrewards.view.finishWithResult
import com.evrovia.allpointsrewards.view.activityKey
import com.evrovia.giant.R

class RegisterFragment : Fragment() {

    /**
     * A missing activity, launch intent or extra all count as false, so the skip button stays
     * hidden by default.
     */
    private fun isShowSkipButton() = activity?.intent?.getBooleanExtra("showSkipKey", false) ?: false

    private fun readSkipStartsNextIntent() = activity?.intent?.getBooleanExtra("skipStartsNextIntent", false) ?: false
    /**
     * Any EXTRA_INTENT value that is not an Intent yields null.
     */
    private fun readNextIntent() = (activity?.intent?.extras?.get(Intent.EXTRA_INTENT)) as? Intent

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.registration_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // If the fragment has no activity, no listeners are set.
        val activity = activity ?: return

        requireView().findViewById<Button>(ViewIds.sign_up_button).setOnClickListener {
            activity.startActivityForResult(
                createProfileSignUpIntent(activity, readNextIntent()),
                activity.activityKey
            )
            // Passing 0 for both the enter and exit animations removes the transition.
            activity.overridePendingTransition(0, 0)
        }

        requireView().findViewById<Button>(ViewIds.login_button).setOnClickListener {
            activity.startActivityForResult(getLoginIntent(activity, readNextIntent()), activity.activityKey)
            activity.overridePendingTransition(0, 0)
        }

        requireView().findViewById<Button>(ViewIds.skip_button).also {
            // Visibility is set once, when the view is created, from the launch flag.
            it.visibility = if (isShowSkipButton()) View.VISIBLE else View.GONE
        }.setOnClickListener {
            // The next intent is read from the activity captured when the view was created
            val intent = if (readSkipStartsNextIntent()) activity.intent.extras?.get(Intent.EXTRA_INTENT) as? Intent else null
            // The result code is the enum ordinal, 2 for Skipped, so reordering RegisterResult
            // changes the code sent.
            activity.finishWithResult(intent, RegisterResult.Skipped.ordinal, null)
        }
    }
}
