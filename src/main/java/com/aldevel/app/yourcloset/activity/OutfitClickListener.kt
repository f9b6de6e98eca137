package com.aldevel.app.yourcloset.activity

import android.content.Intent
import android.view.View
import com.aldevel.app.yourcloset.model.ClosetItem

/**
 * A View.OnClickListener that handles item clicks in OutfitAdapter
 *
 * @param adapter       The adapter whose context starts the activity
 * @param outfitItems   The list of clothing items that comprise the outfit the user clicked on
 */
internal class OutfitClickListener(
        private val adapter: OutfitAdapter,
        private val outfitItems: List<ClosetItem>
) : View.OnClickListener {

    /**
     * Opens AddEditLookActivity in ADD mode. The outfit's item ids go under item_id_list as an int
     * array, in outfit order.
     */
    override fun onClick(v: View?) {
        val detailsIntent = Intent(adapter.mContext, AddEditLookActivity::class.java)
        val itemIds = ArrayList<Int>()
        for (item in outfitItems) {
            itemIds.add(item.id)
        }

        detailsIntent.putExtra("action", "ADD")
        detailsIntent.putExtra("item_id_list", itemIds.toIntArray())
        android.support.v4.content.ContextCompat.startActivity(adapter.mContext, detailsIntent, null)
    }
}
