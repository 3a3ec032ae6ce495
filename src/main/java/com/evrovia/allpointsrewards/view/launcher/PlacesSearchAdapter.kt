/*
 * Renders a single tappable list row with a search icon and a description, and turns taps on the
 * row's container into items on a hot Observable. The nested holder looks up the row's views once.
 * Each bind sets the click listener again and refills the views.
 */
package com.evrovia.allpointsrewards.view.launcher

import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.allpointsrewards.view.ListRow
import com.evrovia.giant.R
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

class PlacesSearchAdapter(private val searchIcon: Drawable, private val description: String) :
        ListRow() {
    override fun getLayoutId(): Int = R.layout.places_search_list_item

    /**
     * Only observers subscribed when a tap happens receive it; earlier taps are not replayed.
     */
    private val clickSubject: PublishSubject<Unit> = PublishSubject.create<Unit>()
    val clicks: Observable<Unit> = clickSubject

    override fun createViewHolder(view: View): RecyclerView.ViewHolder = PlacesSearchHolder(view)

    override fun bindViewHolder(holder: RecyclerView.ViewHolder) {
        holder as PlacesSearchHolder

        holder.container.setOnClickListener { clickSubject.onNext(Unit) }

        holder.searchIcon.setImageDrawable(searchIcon)
        holder.description.text = description
    }

    class PlacesSearchHolder(view: View) : RecyclerView.ViewHolder(view) {
        val container: View = view.findViewById<View>(R.id.container)!!
        val searchIcon: ImageView = view.findViewById<ImageView>(R.id.search_icon)!!
        val description: TextView = view.findViewById<TextView>(R.id.description)!!
    }
}
