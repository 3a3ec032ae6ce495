/*
 * Turns a fixed list of SettingsItem rows into RecyclerView rows of seven layouts. getItemViewType
 * maps each row's runtime class to a type code, and onCreateViewHolder inflates the matching
 * layout into a holder. onBindViewHolder casts the holder and row back to that pair and passes
 * them to a bind method. Taps and toggles go to the callbacks stored on each row, and toggle and
 * select rows write their new state back into the row object so a later rebind shows it.
 */
package com.evrovia.allpointsrewards.view.settingsScreen

import android.content.Context
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.evrovia.giant.R
import java.util.Locale

// Adapter accepts a list of all of the UI elements to display,
//  along with their associated click handlers when clicked.

class SettingsAdapter(val context: Context, private val rows: List<SettingsItem>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Receives a code from getItemViewType, and each code inflates its own layout with
     * attachToRoot false, since RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        TYPE_TEXT_ITEM -> {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_header, parent, false)
            HeaderViewHolder(v)
        }
        TYPE_ITEM -> {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.settings_item, parent, false)
            ItemViewHolder(v)
        }
        TYPE_TWO_LINE_ITEM -> {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_two_line_item, parent, false)
            TwoLineItemViewHolder(v)
        }
        TYPE_TOGGLE_ITEM -> {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_two_line_item_with_toggle, parent, false)
            ToggleViewHolder(v)
        }
        TYPE_DIALOG_SELECT -> {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_dialog_select_item, parent, false)
            DialogSelectViewHolder(v)
        }
        TYPE_DIVIDER -> {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.divider_item, parent, false)
            DividerViewHolder(v)
        }
        TYPE_ANNOTATED_TEXT_ITEM -> {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.settings_annotated_text_item, parent, false)
            AnnotatedTextViewHolder(v)
        }
        else ->
            null!!
    }

    /**
     * The holder's type and the row's class both come from getItemViewType for the same position,
     * so the casts hold only while the two when blocks stay in step.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = rows[position]
        when (holder.itemViewType) {
            TYPE_TEXT_ITEM -> bindHeader(holder as HeaderViewHolder, item as TextItem)
            TYPE_ITEM -> bindItem(holder as ItemViewHolder, item as ClickableItem)
            TYPE_TOGGLE_ITEM ->
                bindToggleItem(holder as ToggleViewHolder, item as ToggleItem)
            TYPE_TWO_LINE_ITEM ->
                bindTwoLineItem(holder as TwoLineItemViewHolder, item as TwoLineItem)
            TYPE_DIALOG_SELECT ->
                bindDialogSelect(holder as DialogSelectViewHolder, item as SectionItem, position)
            // TYPE_DIVIDER is just a styled divider that cannot be bound
            TYPE_ANNOTATED_TEXT_ITEM ->
                bindAnnotatedText(holder as AnnotatedTextViewHolder, item as CharSequenceItem)
        }
    }

    private fun bindHeader(holder: HeaderViewHolder, item: TextItem) {
        holder.headerText.text = item.text.uppercase(Locale.getDefault())
    }

    private fun bindItem(holder: ItemViewHolder, item: ClickableItem) {
        holder.textView.text = item.title
        // A listener is set on every bind, replacing any left from a recycled row, and a null
        // onClick makes the tap do nothing.
        holder.container.setOnClickListener { view ->
            item.onClick?.invoke(view)
        }
    }

    private fun bindTwoLineItem(holder: TwoLineItemViewHolder, item: TwoLineItem) {
        holder.titleView.text = item.title
        holder.textView.text = item.text
        holder.container.setOnClickListener { view ->
            item.onClick?.invoke(view)
        }
    }

    private fun bindToggleItem(holder: ToggleViewHolder, item: ToggleItem) {
        holder.titleView.text = item.title
        holder.textView.text = item.text
        // The old listener is removed before isChecked is set. Otherwise a recycled holder would
        // report this row's initial state to the callback of the row it showed before.
        holder.toggle.setOnCheckedChangeListener(null)
        holder.toggle.isChecked = item.checked
        // Tapping anywhere on the row flips the switch, which then fires the listener below rather
        // than calling the callback directly.
        holder.container.setOnClickListener {
            holder.toggle.isChecked = !holder.toggle.isChecked
        }
        holder.toggle.setOnCheckedChangeListener { _, checked ->
            item.checked = checked
            // The row object keeps the new state, so scrolling away and back rebinds the switch to
            // it. The callback receives the whole row view, not the switch.
            item.onCheckedChange?.invoke(holder.itemView, item.checked)
        }
    }

    private fun bindDialogSelect(holder: DialogSelectViewHolder, item: SectionItem, position: Int) {
        holder.titleView.text = item.title
        // There must be an entry whose position equals selectedPosition; with none, the non-null
        // assertion throws during binding.
        val selectedEntry = item.entries.firstOrNull { it.position == item.selectedPosition }!!
        holder.textView.text = selectedEntry.text
        holder.container.setOnClickListener { view ->
            var selectedPosition = selectedEntry.position
            // The radio list is built from entries in list order with selectedEntry.position
            // checked. Here which is the tapped index in that array, and OK looks up the entry
            // whose position equals it.
            AlertDialog.Builder(context)
                .setTitle(context.getString(R.string.select_distance_unit))
                .setSingleChoiceItems(
                    item.entries.map { it.text }.toTypedArray(),
                    selectedEntry.position
                ) { _, which -> selectedPosition = which }
                .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                    item.onEntryClick?.let { onEntryClick ->
                        val clickedEntry = item.entries.firstOrNull { it.position == selectedPosition }!!
                        // The callback runs before the stored choice changes, so the item still
                        // holds the old selectedPosition while it runs.
                        onEntryClick.invoke(holder.itemView, clickedEntry)
                    }
                    item.selectedPosition = selectedPosition
                    // Rebinds this row, at the position captured when it was bound, so its text
                    // shows the new entry. For example, with entries at positions 0 and 1 and 0
                    // selected, choosing 1 and pressing OK sets selectedPosition to 1 and the text
                    // to the second entry's text.
                    notifyItemChanged(position)
                }
                .setNegativeButton(context.getString(R.string.cancel), null)
                .show()
        }
    }

    private fun bindAnnotatedText(holder: AnnotatedTextViewHolder, item: CharSequenceItem) {
        holder.annotatedText.text = item.text
        // LinkMovementMethod makes clickable spans in the text respond to taps; without it links
        // are drawn but do nothing.
        holder.annotatedText.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun getItemCount(): Int {
        return rows.size
    }

    override fun getItemViewType(position: Int): Int {
        // Matches on the row's runtime class. The value -1 has no branch in onCreateViewHolder, so
        // every subtype in the list must be mapped here and handled there.
        return when (rows[position]) {
            is TextItem -> TYPE_TEXT_ITEM
            is ClickableItem -> TYPE_ITEM
            is TwoLineItem -> TYPE_TWO_LINE_ITEM
            is ToggleItem -> TYPE_TOGGLE_ITEM
            is SectionItem -> TYPE_DIALOG_SELECT
            is DividerItem -> TYPE_DIVIDER
            is CharSequenceItem -> TYPE_ANNOTATED_TEXT_ITEM
            else -> -1
        }
    }

    /**
     * Holders look up their views once at creation, so binds only set text and listeners. Each id
     * must exist in the layout inflated for that type.
     */
    class HeaderViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val headerText: TextView = itemView.findViewById(R.id.header)
    }

    class ItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: FrameLayout = itemView.findViewById(R.id.container)
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    class TwoLineItemViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: FrameLayout = itemView.findViewById(R.id.container)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    class ToggleViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: LinearLayout = itemView.findViewById(R.id.container)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val textView: TextView = itemView.findViewById(R.id.text)
        val toggle: SwitchCompat = itemView.findViewById(R.id.toggle)
    }

    class DialogSelectViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val container: FrameLayout = itemView.findViewById(R.id.container)
        val titleView: TextView = itemView.findViewById(R.id.title)
        val textView: TextView = itemView.findViewById(R.id.text)
    }

    /**
     * Keeps no views because divider rows are never bound.
     */
    class DividerViewHolder(v: View) : RecyclerView.ViewHolder(v)

    class AnnotatedTextViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        val annotatedText: TextView = itemView.findViewById(R.id.annotated_text)
    }

    /**
     * Type codes shared by getItemViewType, onCreateViewHolder and onBindViewHolder, so each must
     * be distinct.
     */
    companion object {
        const val TYPE_TEXT_ITEM = 0
        private const val TYPE_ITEM = 1
        private const val TYPE_TWO_LINE_ITEM = 2
        private const val TYPE_TOGGLE_ITEM = 3
        private const val TYPE_DIALOG_SELECT = 4
        private const val TYPE_DIVIDER = 5
        private const val TYPE_ANNOTATED_TEXT_ITEM = 6
    }
}
