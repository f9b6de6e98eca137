/*
 * Cursor-backed RecyclerView adapter that shows calendar items as thumbnails with optional
 * multi-select. Each bind turns the cursor row into a CalendarItem and loads its thumbnail from
 * external file storage. It then stores references to the row's image and check circles on the
 * item. Selected ids persist in selectedIds across rebinds. In selectionMode each image is inset
 * with the unchecked circle visible, and a tap toggles the id before calling onItemSelected.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CalendarItemListFragment.CalendarItemListener;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.CalendarItem;

import java.util.HashSet;
import java.util.Set;

public final class ItemListAdapter extends CursorRecyclerAdapter {
    /**
     * Read at bind time for layout and at tap time for toggling, so existing rows look different
     * only after they are rebound.
     */
    public boolean selectionMode = false;
    /**
     * Holds item ids rather than items, because CalendarItem objects are recreated from the cursor
     * on every bind.
     */
    public Set<Integer> selectedIds = new HashSet<>();
    final CalendarItemListener listener;
    private Context context;

    public ItemListAdapter(Context context, CalendarItemListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_calendar_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindCursorRow(RecyclerView.ViewHolder holder,
                              Cursor cursor) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.item = CalendarItem.getItemFromCursor(cursor);
        itemHolder.image.setImageURI(ImageUtils.getExternalFileUri(context, itemHolder.item.thumbnailLocation));
        // Tagging the view with its item lets the shared click handler find the item of the row
        // that was tapped.
        itemHolder.image.setTag(R.id.image, itemHolder.item);
        itemHolder.item.itemImageView = (itemHolder.image);
        itemHolder.item.itemUncheckedView = (itemHolder.uncheckedCircle);
        itemHolder.item.itemCheckedView = (itemHolder.checkedCircle);
        CalendarItem item = itemHolder.item;
        // Reused views and new item objects mean selection must be reapplied on each bind from
        // selectedIds.
        if (selectedIds.contains(item.id)) {
            item.selectItem();
        } else {
            item.unSelectItem();
        }
        itemHolder.image.setBackgroundColor(itemHolder.item.backgroundColor);
        if (selectionMode) {
            // The cast assumes the image sits in a RelativeLayout. The margins are raw pixels: 40
            // on each side in selection mode, 0 otherwise.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHolder.item.itemImageView.getLayoutParams();
            params.setMargins(40, 40, 40, 40);
            itemHolder.item.itemImageView.setLayoutParams(params);
            itemHolder.item.itemUncheckedView.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) itemHolder.item.itemImageView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            itemHolder.item.itemImageView.setLayoutParams(params);
            // Leaving selection mode hides both circles; entering it forces only the unchecked one
            // visible.
            itemHolder.item.itemUncheckedView.setVisibility(View.INVISIBLE);
            itemHolder.item.itemCheckedView.setVisibility(View.INVISIBLE);
        }
        itemHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalendarItem item = (CalendarItem) v.getTag(R.id.image);
                if (selectionMode) {
                    // The toggle comes first, so onItemSelected already sees the new membership in
                    // selectedIds.
                    toggleSelection(item);
                }
                listener.onItemSelected(item);
            }
        });
    }

    /**
     * Flips membership of the item's id. For example, {3} with 3 gives {}, and {} with 9 gives
     * {9}. The method is synchronized on the adapter.
     */
    synchronized void toggleSelection(CalendarItem calendarItem) {
        if (selectedIds.contains(calendarItem.id)) {
            selectedIds.remove(calendarItem.id);
        } else {
            selectedIds.add(calendarItem.id);
        }
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView image;
        public final ImageView uncheckedCircle;
        public final ImageView checkedCircle;

        public CalendarItem item;

        public ItemViewHolder(View view) {
            super(view);
            itemView = view;
            image = (ImageView) view.findViewById(R.id.image);
            uncheckedCircle = (ImageView) view.findViewById(R.id.item_unchecked_circle);
            checkedCircle = (ImageView) view.findViewById(R.id.item_checked_circle);
        }
    }
}
