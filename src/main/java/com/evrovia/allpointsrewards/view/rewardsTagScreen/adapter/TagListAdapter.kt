/*
 * Adapter for a list of editable tag fields that writes every edit, addition and removal straight
 * into the ArrayList it was given, so the caller's list stays current. Because holders are
 * recycled, bindTag detaches the previous TextWatcher before setting new text. Watchers and delete
 * clicks look up adapterPosition when they fire, since insertions at index 0 shift every row.
 */
package com.evrovia.allpointsrewards.view.rewardsTagScreen.adapter

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.giant.R

class TagListAdapter(private val recyclerView: RecyclerView, private val tags: ArrayList<String>) : RecyclerView.Adapter<TagListAdapter.TagViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return createTagHolder(parent, viewType)
    }

    override fun onBindViewHolder(holder: TagViewHolder, position: Int) {
        bindTag(holder, position)
    }

    override fun getItemCount(): Int {
        return tags.size
    }

    /**
     * Returns the live backing list, not a copy.
     */
    fun getTags(): ArrayList<String> {
        return tags
    }

    /**
     * Inserting at 0 puts the new field on top and moves every existing row down by one position.
     */
    fun addTag(tag: String = "") {
        tags.add(0, tag)
        notifyItemInserted(0)
    }

    fun createTagHolder(parent: ViewGroup, viewType: Int): TagViewHolder {
        return TagViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.tag_id_field, parent, false))
    }

    fun bindTag(holder: TagViewHolder, position: Int) {
        val tag = tags[position]

        // The old watcher must be removed first, or setText would trigger it and write this tag
        // into the index of the holder's previous row.
        holder.watcher?.let { holder.tagField.removeTextChangedListener(it) }
        holder.tagField.setText(tag)
        val watcher = object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Reads the position at edit time, because a captured bind position goes stale
                // after an insert or a removal.
                tags[holder.adapterPosition] = s.toString()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        }
        holder.watcher = watcher
        holder.tagField.addTextChangedListener(watcher)
        holder.deleteButton.setOnClickListener {
            // The no-op listener stops a second tap from removing another row before this holder
            // is rebound.
            holder.deleteButton.setOnClickListener {}
            val poS = holder.adapterPosition
            tags.removeAt(poS)
            notifyItemRemoved(poS)
        }
    }

    class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val tagField: EditText = itemView.findViewById(R.id.tagIdField)
        val deleteButton: View = itemView.findViewById(R.id.delete)
        /**
         * Kept so the next bind can detach it.
         */
        var watcher: TextWatcher? = null
    }
}
