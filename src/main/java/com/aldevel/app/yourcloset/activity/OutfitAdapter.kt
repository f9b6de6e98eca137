package com.aldevel.app.yourcloset.activity

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.google.android.flexbox.FlexboxLayout
import com.aldevel.app.freecloset.R
import com.aldevel.app.yourcloset.image.ImageUtils
import com.aldevel.app.yourcloset.model.ClosetItem

/**
 * A recycler view adapter that displays generated outfits from the user's closet
 *
 * @property mContext    The context used for the views and the started activity
 * @property mValues     A list representing the list of generated outfits. Each outfit item is a list of ClosetItems
 */
class OutfitAdapter(internal val mContext: Context, private val mValues: List<List<ClosetItem>>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int = mValues.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.view_gen_outfit_card, parent, false)
        return OutfitViewHolder(view, parent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        val viewHolder = holder as OutfitViewHolder?
        val itemsCount = mValues[position].size

        // Each holder has exactly four image views. Slots past the outfit's item count are hidden,
        // so an outfit with more than four items shows only its first four.
        for (i in 0..3) {
            if (i >= itemsCount) {
                viewHolder?.imageViews?.get(i)?.visibility = View.GONE
            } else {
                // Visibility is set back explicitly because a recycled holder may have hidden
                // slots from an earlier outfit.
                viewHolder?.imageViews?.get(i)?.visibility = View.VISIBLE
                viewHolder?.imageViews?.get(i)?.setImageURI(
                        ImageUtils.getExternalFileUri(mContext, mValues[position][i].thumbnailLocation))
            }
        }

        // A new listener is attached on every bind so a click carries the outfit now at this
        // position, not the one the holder first showed.
        viewHolder?.flexbox?.setOnClickListener(OutfitClickListener(this, mValues[position]))
    }


    /**
     * Holds Views to be shown in the recycler view
     *
     * @param mView     A reference to the View to be shown
     * @param parent    A reference to the parent Viewgroup containing mView
     */
    inner class OutfitViewHolder(private val mView: View, private val parent: ViewGroup) : RecyclerView.ViewHolder(mView) {
        val flexbox: FlexboxLayout
        var imageViews: MutableList<ImageView> = ArrayList()

        init {
            flexbox = mView.findViewById(R.id.autoOutfitHolder)

            // Creates the four image views once per holder and reuses them across binds.
            // onBindViewHolder indexes 0..3 into this list.
            for (i in 1..4) {
                // attachToRoot is false, so the view is attached only to the flexbox below.
                val imageView = LayoutInflater.from(mView.context)
                        .inflate(R.layout.view_gen_outfit_item, parent,false) as ImageView

                flexbox.addView(imageView)
                imageViews.add(imageView)
            }
        }
    }
}
