/*
 * Binds ClosetItem entries to grid cells that show a thumbnail, a primary-colour box, an imported
 * marker and selection circles. Each bind hands the cell's views to the item, which then shows or
 * hides its own check circles through selectItem and unSelectItem. Selection lives in selectedIds,
 * keyed by item id, so it survives view recycling. selectionMode decides whether taps toggle that
 * set and whether cells are inset to show the circles, while every tap is forwarded to the
 * fragment listener regardless of mode.
 */
package com.aldevel.app.yourcloset.view.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import com.aldevel.app.freecloset.R
import com.aldevel.app.yourcloset.activity.fragment.ClosetFragment
import com.aldevel.app.yourcloset.image.ImageUtils
import com.aldevel.app.yourcloset.model.ClosetItem

class ClosetItemAdapter(private val context: Context, private val items: List<ClosetItem>,
                        internal val listener: ClosetFragment.OnListFragmentInteractionListener
) : RecyclerView.Adapter<ClosetItemAdapter.ItemViewHolder>() {
    var selectionMode: Boolean = false
    /**
     * Holds ids rather than positions, so selection follows items rather than recycled views.
     */
    val selectedIds: HashSet<Int> = HashSet<Int>()

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
        val view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_closet, parent, false)
        return ItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
        //add values
        holder.item = items[position]
        // Clears the recycled cell's previous image before the new URI is set.
        holder.thumbnail.setImageDrawable(null)
        val item: ClosetItem = holder.item
        holder.thumbnail.setImageURI(ImageUtils.getExternalFileUri(context, item.thumbnailLocation))
        // The tag lets the one shared click listener class find which item a tapped thumbnail
        // belongs to.
        holder.thumbnail.setTag(R.id.image, item)
        // The item keeps references to this holder's views; the next bind of the same holder
        // points a different item at them.
        item.itemImageView = holder.thumbnail
        item.itemUncheckedView = holder.uncheckedView
        item.itemCheckedView = holder.checkedView
        item.itemColorView = holder.colorView
        // Applies the selection recorded in selectedIds to the item before the mode-specific
        // layout below.
        if(selectedIds.contains(item.id))
            item.selectItem()
        else
            item.unSelectItem()
        holder.thumbnail.setBackgroundColor(item.backgroundColor)
        if(selectionMode){
            var params = item.itemImageView.layoutParams as RelativeLayout.LayoutParams
            // Insets the thumbnail by 40 pixels on each side to make room for the check circles.
            params.setMargins(40,40,40,40)
            item.itemImageView.layoutParams = params
            if(item.isSelected())
                item.selectItem()
            else
                item.unSelectItem()
        } else {
            var params = item.itemImageView.layoutParams as RelativeLayout.LayoutParams
            params.setMargins(0,0,0,0)
            item.itemImageView.layoutParams = params
            // Outside selection mode both circles are hidden, whatever the item's selection state.
            item.itemUncheckedView.visibility = View.INVISIBLE
            item.itemCheckedView.visibility = View.INVISIBLE
        }
        // Items with categoryId 0 or below show the imported marker.
        if(item.categoryId > 0) {
            holder.importedView.visibility = View.INVISIBLE
        } else {
            holder.importedView.visibility = View.VISIBLE
        }
        holder.itemView.invalidate()
        item.itemColorView.setBackgroundColor(item.primaryColor)
        // listeners
        holder.thumbnail.setOnClickListener(ItemClickListener())
    }

    @Synchronized
    internal fun toggleSelection(item: ClosetItem) {
        if(selectedIds.contains(item.id)) {
            selectedIds.remove(item.id)
        } else
            selectedIds.add(item.id)
    }

    inner class ItemClickListener : View.OnClickListener {
        override fun onClick(v: View) {
            val item: ClosetItem = v.getTag(R.id.image) as ClosetItem
            if(selectionMode) {
                toggleSelection(item)
            }
            // The fragment is told about every tap, in both modes, after any toggle.
            listener.onListFragmentInteraction(item)
        }
    }


    /**
     * Child views are looked up once per holder, and item is set in onBindViewHolder before
     * anything reads it.
     */
    class ItemViewHolder(mView: View) : RecyclerView.ViewHolder(mView) {
        private val view: View = mView
        val thumbnail: ImageView = view.findViewById<ImageView>(R.id.image)
        val uncheckedView: ImageView = view.findViewById<ImageView>(R.id.item_unchecked_circle)
        val checkedView: ImageView = view.findViewById<ImageView>(R.id.item_checked_circle)
        val colorView: ImageView = view.findViewById<ImageView>(R.id.item_color_box)
        val importedView: ImageView = view.findViewById<ImageView>(R.id.item_imported_box)
        lateinit var item: ClosetItem
    }

}
