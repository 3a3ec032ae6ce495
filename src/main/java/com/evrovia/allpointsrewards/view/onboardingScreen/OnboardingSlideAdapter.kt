package com.evrovia.allpointsrewards.view.onboardingScreen

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import com.evrovia.giant.R
import com.squareup.picasso.Picasso

/**
 * Adapter for slide paging
 *
 * Uses view pager to display slide in onboarding screen
 *
 */
internal class OnboardingSlideAdapter(private val slides: List<Triple<Int, String, String>>) : PagerAdapter() {
    /**
     * The page count equals the number of slides.
     */
    override fun getCount(): Int {
        return slides.size
    }

    override fun instantiateItem(collection: ViewGroup, position: Int): Any {
        val inflater = LayoutInflater.from(collection.context)
        val layout = inflater.inflate(R.layout.onboarding_image, collection, false)
        // The returned layout is both the view added to the pager and the key object, and
        // isViewFromObject compares these by equality.
        collection.addView(layout)

        val imageId = slides[position].first
        // Picasso loads the image asynchronously into the inflated view.
        Picasso.get().load(imageId).into(layout.findViewById(R.id.onboarding_image) as ImageView)
        return layout
    }

    override fun destroyItem(collection: ViewGroup, position: Int, obj: Any) {
        // Removes the view that instantiateItem added and returned.
        collection.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    /**
     * Returns a text corresponding to a target slide.
     */
    override fun getPageTitle(position: Int): CharSequence {
        // Position must lie in 0 until slides.size, or the list lookup throws.
        return slides[position].second
    }

    /**
     * Returns a button text corresponding to a target slide.
     *
     * @param position Index of the slide
     * @return Text label for the button
     */
    fun getButtonText(position: Int): CharSequence {
        return slides[position].third
    }
}
