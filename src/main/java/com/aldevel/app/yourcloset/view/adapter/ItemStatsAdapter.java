/*
 * Binds each row of a stats cursor to a thumbnail and a label whose content depends on statsMode,
 * which is fixed at construction. CursorRecyclerAdapter positions the cursor and calls
 * bindCursorRow. That method builds a ClosetItem from the row, adds the cost_decimal and
 * worn_count columns, and picks the label text. Tapping the thumbnail passes that item to the
 * OnItemSelectedListener.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.ItemStatsFragment;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.ClosetItem;

public final class ItemStatsAdapter extends CursorRecyclerAdapter {
    final ItemStatsFragment.OnItemSelectedListener listener;
    private Context context;
    private final int statsMode;

    public ItemStatsAdapter(Context context,
                            ItemStatsFragment.OnItemSelectedListener listener,
                            int statsMode) {
        super(context);

        this.listener = listener;
        this.context = context;
        this.statsMode = statsMode;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item_stats, parent, false);
        return new ItemStatsViewHolder(v);
    }

    @Override
    public final void bindCursorRow(final RecyclerView.ViewHolder viewHolder, Cursor cursor) {
        final ItemStatsViewHolder holder = (ItemStatsViewHolder) viewHolder;

        // Besides the columns getItemFromCursor reads, the cursor must supply cost_decimal and
        // worn_count. getColumnIndex returns -1 for a missing column.
        holder.item = ClosetItem.getItemFromCursor(cursor);
        holder.item.cost = cursor.getFloat(cursor.getColumnIndex("cost_decimal"));
        holder.item.wornCount = cursor.getInt(cursor.getColumnIndex("worn_count"));

        //Set the image for the item
        holder.imageView.setImageDrawable(null);
        // The previous drawable is cleared first, so a recycled row does not keep the last item's
        // picture. The item's background color fills behind the thumbnail.
        holder.imageView.setImageURI(ImageUtils.getExternalFileUri(this.context, holder.item.thumbnailLocation));
        holder.imageView.setBackgroundColor(holder.item.backgroundColor);
        // Mode 0 hides the label. Modes 3 and 4 show cost per wear, and modes 5 and 6 show the
        // worn count. Any other mode leaves the label's text and visibility as they were. Because
        // statsMode is final, every row of one adapter takes the same branch.
        if (statsMode == 0) {
            holder.labelText.setVisibility(View.GONE);
        }
        else if (statsMode == 3 || statsMode == 4) {
            //Display is by cost per wear, calculate the average, i.e. cost/worn_count and if
            //worn count is zero, set it as --
            if (holder.item.wornCount > 0) {
                // For example, cost 30.0 and wornCount 4 give 7.5. The wornCount > 0 check keeps a
                // zero count from producing an infinite value.
                float average = holder.item.cost * 1.0f / (holder.item.wornCount * 1.0f);
                holder.labelText.setText(this.context.getString(
                        R.string.label_stats_cost_per_wear, average));
            }
            else {
                holder.labelText.setText("--");
            }
        }
        else if (statsMode == 5 || statsMode == 6)
        {
            //Show the number of times the item was worn
            holder.labelText.setText(this.context.getString(
                    R.string.label_status_worn_times, holder.item.wornCount));
        }
        // Captured per bind, so a tap reports the item from this bind and not a later one.
        final ClosetItem item = holder.item;
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                listener.onItemSelected(item);
            }
        });
    }


    public final class ItemStatsViewHolder extends RecyclerView.ViewHolder {
        public ClosetItem item;
        public final View root;
        public final ImageView imageView;
        public final TextView labelText;

        public ItemStatsViewHolder(View view)
        {
            super(view);
            root = view;
            labelText = (TextView) root.findViewById(R.id.item_label);
            imageView = (ImageView) root.findViewById(R.id.item_image);
        }
    }
}
