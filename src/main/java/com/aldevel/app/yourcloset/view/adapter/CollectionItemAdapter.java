/*
 * Cursor-backed RecyclerView adapter that shows collection items as thumbnails and supports
 * multi-select. For each row it builds a CollectionItem from the cursor and loads its thumbnail
 * from external file storage. It then gives the item references to the row's image and
 * check-circle views. Selection state lives in selectedIds rather than in the rebuilt items, and
 * bindCursorRow reapplies it every time. When selectionMode is on, the image is inset, the
 * unchecked circle is shown, and a tap toggles the item's id before the listener is told.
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
import com.aldevel.app.yourcloset.activity.fragment.CollectionItemListFragment.OnCollectionItemSelectedListener;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.CollectionItem;

import java.util.HashSet;
import java.util.Set;

public final class CollectionItemAdapter extends CursorRecyclerAdapter {
    /**
     * Set by the caller; bindCursorRow reads it for layout and the click handler reads it at tap
     * time. Flipping it changes existing rows' look only once they are rebound.
     */
    public boolean selectionMode = false;
    /**
     * Survives cursor rebinds because it stores ids, not the item objects, which are recreated on
     * every bind.
     */
    public Set<Integer> selectedIds = new HashSet<>();
    final OnCollectionItemSelectedListener listener;
    private Context context;

    public CollectionItemAdapter(Context context, OnCollectionItemSelectedListener listener) {
        super(context);
        this.listener = listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_collection_item, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void bindCursorRow(RecyclerView.ViewHolder holder,
                              Cursor cursor) {
        final ItemViewHolder itemHolder = (ItemViewHolder) holder;
        itemHolder.item = CollectionItem.getItemFromCursor(cursor);
        itemHolder.image.setImageURI(ImageUtils.getExternalFileUri(context, itemHolder.item.thumbnailLocation));
        // The item is kept as the view's tag, so the click handler reads whichever item the view
        // was last bound to.
        itemHolder.image.setTag(R.id.image, itemHolder.item);
        itemHolder.item.itemImageView = (itemHolder.image);
        itemHolder.item.itemUncheckedView = (itemHolder.uncheckedCircle);
        itemHolder.item.itemCheckedView = (itemHolder.checkedCircle);
        CollectionItem item = itemHolder.item;
        // Because views are reused and items are rebuilt, each bind restores selection from
        // selectedIds through selectItem or unSelectItem.
        if (selectedIds.contains(item.id)) {
            item.selectItem();
        } else {
            item.unSelectItem();
        }
        itemHolder.image.setBackgroundColor(itemHolder.item.backgroundColor);
        if (selectionMode) {
            // The cast requires the image's parent in fragment_collection_item to be a
            // RelativeLayout. The 40 values are raw pixels passed to setMargins.
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) itemHolder.item.itemImageView.getLayoutParams();
            params.setMargins(40, 40, 40, 40);
            itemHolder.item.itemImageView.setLayoutParams(params);
            // Only the unchecked circle is forced visible here; the checked circle is left as
            // selectItem or unSelectItem set it.
            itemHolder.item.itemUncheckedView.setVisibility(View.VISIBLE);
        } else {
            android.widget.RelativeLayout.LayoutParams params = (android.widget.RelativeLayout.LayoutParams) itemHolder.item.itemImageView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            itemHolder.item.itemImageView.setLayoutParams(params);
            itemHolder.item.itemUncheckedView.setVisibility(View.INVISIBLE);
            itemHolder.item.itemCheckedView.setVisibility(View.INVISIBLE);
        }
        itemHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CollectionItem item = (CollectionItem) v.getTag(R.id.image);
                if (selectionMode) {
                    // The toggle runs before the listener call, so the listener sees the updated
                    // selectedIds. Outside selection mode a tap only reaches the listener.
                    toggleSelection(item);
                }
                listener.onCollectionItemSelected(item);
            }
        });
    }

    /**
     * Adds the id if it is absent and removes it if present. For example, {5} toggled with 5 gives
     * {}, then toggled with 7 gives {7}. The method is synchronized on the adapter.
     */
    synchronized void toggleSelection(CollectionItem collectionItem) {
        if (selectedIds.contains(collectionItem.id)) {
            selectedIds.remove(collectionItem.id);
        } else {
            selectedIds.add(collectionItem.id);
        }
    }

    public final class ItemViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final ImageView image;
        public final ImageView uncheckedCircle;
        public final ImageView checkedCircle;

        public CollectionItem item;

        public ItemViewHolder(View view) {
            super(view);
            itemView = view;
            image = (ImageView) view.findViewById(R.id.image);
            uncheckedCircle = (ImageView) view.findViewById(R.id.item_unchecked_circle);
            checkedCircle = (ImageView) view.findViewById(R.id.item_checked_circle);
        }
    }
}
