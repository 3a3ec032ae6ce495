/*
 * Shows an editable list of reward tags taken from the fragment arguments, lets the user add empty
 * rows through a throttled add button, and passes the current list to the hosting
 * RewardsTagActivity when the submit menu item is chosen. newInstance packs the tags and the skip
 * flag into the arguments bundle, and onViewCreated reads them back, builds the TagListAdapter and
 * wires the add button as an Rx stream. Submit reads the adapter's own list, so edits typed into
 * the rows reach handleTags. The add-button subscription lives from onViewCreated until
 * onDestroyView disposes it.
 */
package com.evrovia.allpointsrewards.view.rewardsTagScreen

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.giant.R.id as ViewIds
import com.evrovia.allpointsrewards.constants.NavigationKeys
import com.evrovia.allpointsrewards.view.launcher.AllPointRewardsApplication
import com.evrovia.allpointsrewards.view.rewardsTagScreen.adapter.TagListAdapter
import com.evrovia.giant.R
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.concurrent.TimeUnit

class RewardsTagFragment : Fragment() {

    companion object {
        /**
         * The keys "rewardTags" and "showSkip" must match the ones read in onViewCreated;
         * arguments are kept in a Bundle, which the fragment restores when it is recreated.
         */
        fun newInstance(showSkip: Boolean, rewardTags: ArrayList<String>): RewardsTagFragment {
            return RewardsTagFragment().apply {
                arguments = Bundle().apply {
                    putStringArrayList("rewardTags", rewardTags)
                    putBoolean("showSkip", showSkip)
                }
            }
        }
    }

    /**
     * Stays null until onViewCreated runs, so a submit before then sends an empty list.
     */
    private var adapter: TagListAdapter? = null
    /**
     * Holds the add-button subscription, which is disposed with the view so the click listener is
     * removed too.
     */
    private var disposable: Disposable? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this call, onCreateOptionsMenu is not invoked and the submit item never appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater?.inflate(R.menu.menu_rewards_tag_screen, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item?.itemId) {
            R.id.tagSubmit -> {
                val activity = activity as? RewardsTagActivity
                // If the host is not a RewardsTagActivity, the cast gives null and nothing is
                // sent, but the item is still reported as handled.
                activity?.handleTags(adapter?.getTags() ?: emptyList())
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reward_tag_screen, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Looks up the progress bar in the activity's layout, not in this fragment's view.
        activity?.findViewById<View>(R.id.progress_bar)?.visibility = View.GONE

        val params = Bundle()
        params.putString("content_type", NavigationKeys.rewardsTagKey)
        AllPointRewardsApplication.instance.firebaseAnalytics.logEvent("select_content", params)

        // With skip shown, the list gets 64dp of bottom padding so its last rows can scroll clear
        // of the button. The button is pulled up by a negative 48dp top margin, but only when its
        // params are LinearLayout params.
        if (arguments?.getBoolean("showSkip") == true) {
            requireView().findViewById<View>(ViewIds.skip)?.visibility = View.VISIBLE
            requireView().findViewById<RecyclerView>(ViewIds.recyclerView).apply {
                setPadding(0, dpToPx(16f), 0, dpToPx(64f))
            }
            requireView().findViewById<Button>(ViewIds.skip)?.layoutParams.let {
                if (it is LinearLayout.LayoutParams) {
                    it.setMargins(0, -dpToPx(48f), 0, 0)
                }
            }
        }

        // A missing list becomes one empty entry, and an empty list gets one added, so at least
        // one field is always shown.
        val tags: ArrayList<String> = arguments?.getStringArrayList("rewardTags") ?: arrayListOf("")
        if (tags.isEmpty())
            tags.add("")

        adapter = TagListAdapter(requireView().findViewById(ViewIds.recyclerView), tags)
        requireView().findViewById<RecyclerView>(ViewIds.recyclerView).adapter = adapter

        // setCancellable clears the click listener on dispose. throttleFirst passes only the first
        // tap in each 350 ms window: taps at 0, 200 and 400 ms add rows at 0 and 400 ms only.
        disposable = Observable.create<Unit> { emitter ->
            emitter.setCancellable { requireView().findViewById<View>(ViewIds.addTagButton).setOnClickListener(null) }
            requireView().findViewById<View>(ViewIds.addTagButton).setOnClickListener {
                emitter.onNext(Unit)
            }
        }.throttleFirst(350, TimeUnit.MILLISECONDS, AndroidSchedulers.mainThread()).subscribe(Consumer { adapter?.addTag() }, ErrorIgnorer)
    }

    /**
     * Scales by the screen density and truncates the result: 16dp at density 2.625 gives 42.0, so
     * 42px.
     */
    private fun dpToPx(dp: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics).toInt()
    }

    override fun onDestroyView() {
        disposable?.dispose()
        super.onDestroyView()
    }

    /**
     * Consumes stream errors so they end the subscription without reaching RxJava's default error
     * handler.
     */
    private object ErrorIgnorer : Consumer<Throwable> {
        override fun accept(errorIgnored: Throwable) {
        }
    }
}
