/*
 * A full-screen fragment for the mobile id screen that dims the status bar while its view exists.
 * onCreate resolves a normal and a darkened colour. onViewCreated clears the toolbar title, sets a
 * white close icon that pops this fragment, and animates the status bar to the darker colour.
 * onDestroyView animates it back, so the two animations always use the same pair of colours in
 * reverse.
 */
package com.evrovia.allpointsrewards.view.rewardsAccount.mobileIdDialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.evrovia.allpointsrewards.view.animateStatusBarColor
import com.evrovia.allpointsrewards.view.darkenColor
import com.evrovia.allpointsrewards.view.getTintedDrawable
import com.evrovia.giant.R
import kotlinx.android.synthetic.main.fragment_mobile_id_screen.*

/**
 * Fragment showing the mobile id screen.
 */
class MobileIdDialogFragment : Fragment() {

    companion object {
        /**
         * Returns a new instance of [MobileIdDialogFragment].
         */
        fun newInstance(): MobileIdDialogFragment = MobileIdDialogFragment()
    }

    // Both colours stay 0 if no context is attached when onCreate runs.
    private var statusBarColor = 0
    private var dimmedStatusBarColor = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let {
            statusBarColor = ContextCompat.getColor(it, R.color.statusbar)
            // The dimmed colour is derived from the normal one, so the two can't drift apart.
            dimmedStatusBarColor = statusBarColor.darkenColor()
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mobile_id_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        toolbar.apply {
            title = ""
            this@MobileIdDialogFragment.context?.let {
                toolbar.navigationIcon =
                    requireActivity().getTintedDrawable(R.drawable.ic_close_circle, R.color.white)
            }
            // Closing pops the back stack entry that showMobileIdFragment added, which removes
            // this fragment.
            setNavigationOnClickListener {
                (activity as? AppCompatActivity)?.popMobileIdFragment()
            }
        }
        // Animates from normal to dimmed, with 100 passed as the duration argument of
        // animateStatusBarColor.
        activity?.animateStatusBarColor(statusBarColor, dimmedStatusBarColor, 100)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Reverses the animation from onViewCreated, so the status bar returns to its normal
        // colour when the view is torn down.
        activity?.animateStatusBarColor(dimmedStatusBarColor, statusBarColor, 100)
    }
}
