/*
 * Shows clothing items as square image thumbnails in a RecyclerView, ordered by descending
 * layerOrder, and reports taps to a listener. The order is fixed once at construction. Each bind
 * loads the item's image with Picasso, from a URI built by ImageUtils, into the holder's ImageView
 * and attaches a click handler for that item.
 */
package com.aldevel.app.yourcloset.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView

import com.squareup.picasso.Picasso
import com.aldevel.app.freecloset.R
import com.aldevel.app.yourcloset.activity.AddEditLookActivity.ClothingItem
import com.aldevel.app.yourcloset.image.ImageUtils

class ItemAdapter(private val context: Context,
                        private val items: List<ClothingItem>,
                        val listener: ItemAdapter.ItemListener) :
        RecyclerView.Adapter<ItemAdapter.ImageViewHolder>() {


    // Highest sort order first
    private val sortedItems = items.sortedByDescending { it.layerOrder }
    /**
     * Positions index the copy sorted at construction, so later changes to items are not shown.
     */
    override fun getItemCount() = sortedItems.size

    interface ItemListener {
        fun onItemSelected(item: ClothingItem)
    }

    /**
     * The layout's root must be an ImageView, because this cast and the one in onBindViewHolder
     * fail otherwise.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        return ImageViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.view_preview_bar_item, parent, false) as ImageView)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        val item = sortedItems[position]
        val view: ImageView = holder.itemView as ImageView
        // centerInside keeps the aspect ratio within the 200x200 box, and the null callback means
        // load results go unreported.
        Picasso.with(context)
                .load(ImageUtils.getExternalFileUri(context, item.item.imageLocation))
                .resize(200, 200)
                .centerInside()
                .into(view, null)

        // The handler is replaced on every bind, so a recycled view reports the item now at its
        // position, not an earlier one.
        view.setOnClickListener {
            listener.onItemSelected(item)
        }
    }

    class ImageViewHolder(imageView: ImageView) : RecyclerView.ViewHolder(imageView)
}
