/*
 * Builds one page per outfit for a ViewPager, showing the photo, the category path, how long ago
 * the outfit was last worn, its wear count and an editable notes panel. instantiateItem inflates
 * and fills each page, adds it to the container and returns the page's root view itself as the
 * key. isViewFromObject compares against that key, and destroyItem removes it from the container.
 * The last-worn text comes from the newest calendar entry on or before today, read through the
 * content provider. Tapping the toggle button shows or hides the notes panel, and tapping the
 * photo hides it.
 */
package com.aldevel.app.yourcloset.activity

import android.content.Context
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.aldevel.app.freecloset.R
import com.aldevel.app.yourcloset.image.ImageUtils
import com.aldevel.app.yourcloset.model.Outfit
import com.aldevel.app.yourcloset.storage.ClosetContentProvider
import java.util.Calendar

class OutfitPagerAdapter(val context: Context, itemList: List<Outfit>) : PagerAdapter() {
    private val outfits = itemList

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val outfit = outfits[position]

        val layout = LayoutInflater.from(context).inflate(R.layout.content_view_outfit, container, false) as ViewGroup

        val imageView = layout.findViewById<ImageView>(R.id.image_view)

        // Set category
        val outfitCategory = layout.findViewById<TextView>(R.id.outfit_category)
        // With no parent category the text is cleared to null, so the category name alone is not
        // shown.
        outfitCategory.text =
                if (outfit.parentCategoryName != null)
                    outfit.parentCategoryName + " / " + outfit.categoryName
                else null

        // Calculate last worn refs
        val lastWornRef = layout.findViewById<TextView>(R.id.outfit_last_worn_count)
        // Query latest outfit date
        val outfitId = outfit.id
        val today = Calendar.getInstance()
        val date = today.clone() as Calendar
        val wornDate = today.clone() as Calendar
        // Encodes a day as year*10000 + month*100 + day, using Calendar's zero-based month, which
        // is the form calendar_date is compared against here and decoded from below; month index 2
        // and day 15 add 215 to the year part.
        val currentDateInt = date.get(Calendar.YEAR) * 10000 + date.get(Calendar.MONTH) * 100 + date.get(Calendar.DATE)
        var calendarDateInt = -1
        // Sorting descending and reading only the first row gives the most recent wear on or
        // before today, while the <= bound leaves out later entries. A null cursor or an empty
        // result keeps calendarDateInt at -1.
        context.contentResolver.query(
                ClosetContentProvider.calendarOutfitUri,
                arrayOf("calendar_date"),
                "look_id = ? AND calendar_date <= ?",
                arrayOf(outfitId.toString(), currentDateInt.toString()),
                "calendar_date desc"
        ).let {
            if (it != null && it.moveToNext()) {
                val columnIndex = it.getColumnIndex("calendar_date")
                calendarDateInt = it.getInt(columnIndex)
            }

            it?.close()
        }

        val diff = if (calendarDateInt < 0) "Never" else {
            // wornDate is a clone of today, and set() changes only the date fields. Both calendars
            // therefore share the same time of day, so the millisecond difference is whole days,
            // give or take the hour of a daylight-saving change between the two dates.
            wornDate.set(calendarDateInt / 10000, calendarDateInt / 100 % 100, calendarDateInt % 100)
            // Rounding to the nearest day absorbs that hour, so 23 or 25 hours count as 1 day.
            val days = Math.round((date.timeInMillis - wornDate.timeInMillis) / (1000.0 * 60 * 60 * 24))
            // For example, an entry decoded to three days before today rounds to 3 and shows "3
            // days ago".
            when (days) {
                0L -> "Today"
                1L -> "Yesterday"
                else -> "${days} days ago"
            }
        }

        lastWornRef.text = diff

        // Load the outfit photo without caching
        ImageUtils.getExternalFileUri(context, outfit.imageLocation).let {
            // centerInside after resize scales the image to fit within 1024 by 1024 and keeps its
            // aspect ratio. The memory policies skip the memory cache when reading and keep the
            // decoded bitmap out of it.
            val maxWidth = 1024
            val maxHeight = 1024
            Picasso.with(context).load(it)
                    .networkPolicy(NetworkPolicy.NO_CACHE)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE)
                    .resize(maxWidth, maxHeight)
                    .centerInside()
                    .into(imageView, null)
        }

        container?.addView(layout)

        // Notes
        val outfitNotes = layout.findViewById<RelativeLayout>(R.id.outfit_notes)
        val editButton = outfitNotes.findViewById<ImageButton>(R.id.edit_outfit_notes)
        val saveButton = outfitNotes.findViewById<ImageButton>(R.id.save_outfit_notes)
        val notesText = outfitNotes.findViewById<EditText>(R.id.outfit_notes_text)
        // Editing enables the field and shows the soft keyboard only if the field actually took
        // focus; the edit and save buttons then trade places.
        editButton.setOnClickListener {
            notesText.isEnabled = true
            if (notesText.requestFocus()) {
                (context.getSystemService(
                        Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                        .showSoftInput(notesText, InputMethodManager.SHOW_IMPLICIT)
            }

            editButton.visibility = View.GONE
            saveButton.visibility = View.VISIBLE
        }
        saveButton.setOnClickListener {
            // The typed text is written into the Outfit held in the adapter's list before that
            // object is passed to saveOutfitNotes, and the field is disabled again.
            outfit.notes = notesText.text.toString()
            notesText.isEnabled = false
            Outfit.saveOutfitNotes(context, outfit)

            editButton.visibility = View.VISIBLE
            saveButton.visibility = View.GONE
        }
        // The field is filled with the stored notes after the listeners are attached.
        notesText.setText(outfit.notes)

        // Worn count
        val wornCountView = outfitNotes.findViewById<TextView>(R.id.outfit_worn_count)
        wornCountView.text = "${outfit.wornCount} times"

        // Show/hide notes toggle
        val notesToggle = layout.findViewById<Button>(R.id.view_notes_button)
        notesToggle.setOnClickListener(OutfitNotesToggleListener(outfitNotes))
        imageView.setOnClickListener(OutfitNotesHideListener(outfitNotes))

        return layout
    }

    override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
        val v = `object` as View?
        if (v != null && container != null) {
            container.removeView(v)
        }
    }

    /**
     * A plain equality check is enough because instantiateItem returns the inflated layout itself
     * as the page key.
     */
    override fun isViewFromObject(v: View, obj: Any): Boolean {
        return v == obj
    }

    override fun getCount(): Int {
        return outfits.size
    }

    private class OutfitNotesToggleListener internal constructor(private val layout: RelativeLayout) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Each tap flips the notes panel between shown and hidden.
            layout.visibility = if (layout.visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }
    }

    private class OutfitNotesHideListener internal constructor(private val layout: RelativeLayout) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Unlike the toggle, this only hides the panel; it is attached to the photo.
            layout.visibility = View.GONE
        }
    }
}
