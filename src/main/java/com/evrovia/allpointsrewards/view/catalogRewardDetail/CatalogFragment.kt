/*
 * Shows the reward catalog as a horizontal ViewPager of item pages under a toolbar with a close
 * button. Its data comes from the activity's CatalogRewardRetainedFragment: one
 * catalogRewardResults stream feeds both the points message here and a CatalogPagerAdapter. Both
 * subscriptions share one CompositeDisposable, which is rebuilt in each onViewCreated and cleared
 * in onDestroyView. The status bar is darkened when the view appears and restored when it goes.
 */
package com.evrovia.allpointsrewards.view.catalogRewardDetail

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.evrovia.allpointsrewards.view.animateStatusBarColor
import com.evrovia.allpointsrewards.view.darkenColor
import com.evrovia.allpointsrewards.view.getTintedDrawable
import com.evrovia.giant.R
import io.reactivex.disposables.CompositeDisposable

class CatalogFragment : Fragment() {

    private lateinit var onViewCreatedCompositeDisposable: CompositeDisposable
    /**
     * Stays 0 if onCreate runs without a context, and the darkened colour is then derived from 0.
     */
    private var statusBarColor: Int = 0
    private var transparentStatusBarColor: Int = 0
    private lateinit var catalogRewardRetainedFragment: CatalogRewardRetainedFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        context?.let { statusBarColor = ContextCompat.getColor(it, R.color.statusbar) }
        transparentStatusBarColor = statusBarColor.darkenColor()
        // The retained fragment is looked up by its canonical class name, and the `as` cast throws
        // if no fragment has that tag, so it must be registered before this fragment is created.
        catalogRewardRetainedFragment = (activity as AppCompatActivity).supportFragmentManager
            .findFragmentByTag(CatalogRewardRetainedFragment::class.java.canonicalName) as CatalogRewardRetainedFragment
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_catalog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireActivity().animateStatusBarColor(statusBarColor, transparentStatusBarColor)

        val toolbar: Toolbar = view.findViewById(R.id.toolbar)
        toolbar.navigationIcon = requireActivity().getTintedDrawable(R.drawable.ic_close_circle, R.color.white)
        toolbar.setNavigationOnClickListener {
            // Popping the back stack tears down this view, and onDestroyView then animates the
            // status bar back.
            fragmentManager?.popBackStack()
        }

        val pointsAccruedMessage: TextView = view.findViewById(R.id.points_accrued_message)

        onViewCreatedCompositeDisposable = CompositeDisposable()

        // A successful result updates the points message, while an error result finishes the whole
        // activity, not just this fragment.
        onViewCreatedCompositeDisposable.add(
            catalogRewardRetainedFragment.catalogRewardResults.subscribe { result ->
                result.map { (_, catalogRewardsResponse) ->
                    pointsAccruedMessage.text = catalogRewardsResponse.pointsAccruedMessage
                }.fold({
                    requireActivity().finish()
                }) { /* Pass */ }
            })

        val catalogPager = view.findViewById<ViewPager>(R.id.catalog_pager)
        // A negative margin makes neighbouring pages overlap. For example, -36 dp on a density 2.0
        // screen gives -72 px, and toInt truncates toward zero.
        catalogPager.pageMargin = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, CATALOG_PAGE_MARGIN_DP, catalogPager.resources.displayMetrics
        ).toInt()
        // Keeps two pages on each side of the current one alive, so near swipes do not recreate
        // item fragments.
        catalogPager.offscreenPageLimit = 2
        val catalogPagerAdapter = CatalogPagerAdapter(childFragmentManager, catalogRewardRetainedFragment.catalogRewardResults)
        // Adds the adapter's own subscription here, so it is disposed together with this view
        // rather than outliving it.
        onViewCreatedCompositeDisposable.add(catalogPagerAdapter.compositeDisposable)
        catalogPager.adapter = catalogPagerAdapter
    }

    override fun onDestroyView() {
        super.onDestroyView()
        requireActivity().animateStatusBarColor(transparentStatusBarColor, statusBarColor)
        // Disposes both the message subscription and the adapter's subscription. The next
        // onViewCreated creates a fresh container.
        onViewCreatedCompositeDisposable.clear()
    }

    companion object {
        const val CATALOG_PAGE_MARGIN_DP = -36f
    }
}
