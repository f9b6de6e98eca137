package com.aldevel.app.yourcloset.activity

import android.content.Context
import android.content.Intent
import android.support.v4.view.PagerAdapter
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.aldevel.app.freecloset.R
import com.aldevel.app.yourcloset.image.ImageUtils
import com.aldevel.app.yourcloset.model.ClosetItem
import com.aldevel.app.yourcloset.storage.ClosetContentProvider
import java.util.Calendar

/**
 * A PagerAdapter that creates item view objects to display individual closet items in the ViewPager.
 *
 * @property context            A reference to the context
 * @property itemList           A list of the closet items to be displayed in the view pager
 */
class ItemPagerAdapter(internal val context: Context, private val itemList: List<ClosetItem>) : PagerAdapter() {

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val item = itemList[position]
        val inflater = LayoutInflater.from(context)
        val layout = inflater.inflate(R.layout.content_view_item, container, false) as ViewGroup
        val imageView = layout.findViewById<ImageView>(R.id.image_view)
        val categoryLabel = layout.findViewById<TextView>(R.id.item_category)
        // Without a parent category the label shows the category name alone.
        categoryLabel.text = if (item.parentCategoryName!= null) item.parentCategoryName + " / " + item.categoryName else item.categoryName

        // Construct 'days since last worn' string
        val lastWornLabel = layout.findViewById<TextView>(R.id.item_last_worn_count)
        val todaysCalendar = Calendar.getInstance()
        // Both copies start at the same instant. The worn copy later changes only its date, so
        // both keep the same time of day.
        val currentDateSafe = (todaysCalendar.clone() as Calendar)
        val wornDateSafe = (todaysCalendar.clone() as Calendar)

        // Today's date as year * 10000 + month * 100 + day
        val todayIntDate = currentDateSafe.get(Calendar.YEAR) * 10000 +
                currentDateSafe.get(Calendar.MONTH) * 100 + currentDateSafe.get(Calendar.DAY_OF_MONTH)

        val lastWornCursor = context.contentResolver.query(
                ClosetContentProvider.calendarItemLastWornUri,
                arrayOf("calendar_date"),
                null,
                arrayOf(
                        item.id.toString(),
                        todayIntDate.toString(),
                        item.id.toString(),
                        todayIntDate.toString()),
                null
        )

        // Only the first row is read. Its value uses the same encoding as todayIntDate, including
        // the zero-based month, which is why it can go straight back into Calendar.set.
        val lastWornIntDate = if (lastWornCursor != null && lastWornCursor.moveToNext()) {
            val index = lastWornCursor.getColumnIndex("calendar_date")
            val lastWornDate = lastWornCursor.getInt(index)

            lastWornCursor.close()
            lastWornDate
        } else {
            lastWornCursor?.close()
            -1
        }

        // -1 means no cursor or no row. Any value of zero or below reads as never worn.
        val lastWornString = when {
            // Item has never been worn
            (lastWornIntDate <= 0) -> "Never"
            else -> {
                val year = lastWornIntDate / 10000;
                val month = (lastWornIntDate / 100) % 100;
                val day = lastWornIntDate % 100

                // Time-of-day fields stay those of todaysCalendar, so the millisecond difference
                // is whole days apart from daylight-saving shifts, which rounding absorbs. For
                // example, two days gives 172800000 / 86400000 = 2, shown as "2 days ago".
                wornDateSafe.set(year, month, day)

                // Milliseconds per day
                val dayDiff = Math.round((currentDateSafe.timeInMillis - wornDateSafe.timeInMillis) / 86400000.0)

                when {
                    (dayDiff.equals(0L)) -> "Today"
                    (dayDiff.equals(1L)) -> "Yesterday"
                    else -> dayDiff.toString() + " days ago"
                }
            }
        }

        lastWornLabel.text = lastWornString

        val imageUri = ImageUtils.getExternalFileUri(context, item.imageLocation)

        imageView.setBackgroundColor(item.backgroundColor)
        Picasso.with(context)
                .load(imageUri).networkPolicy(NetworkPolicy.NO_CACHE)
                .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).resize(1024, 1024)
                .centerInside().into(imageView, null)

        // The page must be in the container before it is returned. destroyItem removes it again.
        container?.addView(layout)

        layout.findViewById<Button>(R.id.view_notes_button).setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View?) {
                val intent = Intent(context, ItemDetailsActivity::class.java)
                intent.putExtra("item_id", item.id)
                // Started from the container's context, so nothing starts when the container is
                // null.
                container?.context?.startActivity(intent)
            }
        })

        return layout
    }

    override fun getCount(): Int {
        return itemList.size
    }

    /**
     * The key object is the page view returned by instantiateItem, so it can be removed directly.
     */
    override fun destroyItem(container: ViewGroup, position: Int, view: Any) {
        val itemView = view as View?
        if (itemView != null && container != null) {
            container.removeView(itemView)
        }
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        // Pages are their own keys, so equality with the returned layout identifies them.
        return (view == obj)
    }
}
