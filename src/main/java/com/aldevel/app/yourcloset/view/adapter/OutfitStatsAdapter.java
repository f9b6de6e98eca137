/*
 * Binds outfit rows from a cursor into image cells for a statistics list, with an optional
 * worn-count caption. Each bind builds the Outfit with Outfit.getOutfitFromCursor and also reads
 * an extra worn_count column, which the query must supply. It loads the thumbnail over the
 * outfit's background colour and sends a tap to the listener. The constructor's mode sets the
 * caption style for the adapter's whole life.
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
import com.aldevel.app.yourcloset.activity.fragment.OutfitStatsFragment;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.Outfit;

public final class OutfitStatsAdapter extends CursorRecyclerAdapter{

    final OutfitStatsFragment.OnOutfitSelectedListener listener;
    /**
     * 0 hides the label, and 1 or 2 fill it with the worn count. Any other value leaves the label
     * as inflated.
     */
    private final int mode;
    private Context context;

    public OutfitStatsAdapter(Context context, OutfitStatsFragment.OnOutfitSelectedListener listener, int mode) {
        super(context);
        this.listener =  listener;
        this.context = context;
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater =  LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.fragment_item_stats, viewGroup, false);
        return new ItemStatsViewHolder(view);
    }

    @Override
    public void bindCursorRow(RecyclerView.ViewHolder viewHolders, Cursor cursor) {
        final ItemStatsViewHolder holder = (ItemStatsViewHolder)viewHolders;
        holder.outfit = Outfit.getOutfitFromCursor(cursor);
        // worn_count is read apart from the rest of the row, so the cursor must carry that column
        // too.
        holder.outfit.wornCount = cursor.getInt(cursor.getColumnIndex("worn_count"));

        // Clearing first keeps a recycled cell from showing the previous outfit's thumbnail.
        holder.image.setImageDrawable(null);
        holder.image.setImageURI(ImageUtils.getExternalFileUri(context, holder.outfit.thumbnailLocation));
        holder.image.setBackgroundColor(holder.outfit.backgroundColor);

        // mode 0: no label; modes 1 and 2: show how often the item was worn
        if (mode == 0) {
            // GONE frees the label's space. Since mode never changes, no cell ever needs the label
            // shown again.
            holder.label.setVisibility(View.GONE);
        } else if (mode == 1 || mode == 2) {
            // A wornCount of 3 is passed as the format argument of the label_status_worn_times
            // string.
            holder.label.setText(context.getString(R.string.label_status_worn_times, holder.outfit.wornCount));
        }

        // The final local lets the click report the outfit bound in this call.
        final Outfit itemInView = holder.outfit;
        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {        //单击click事件
                listener.onOutfitSelected(itemInView);
            }
        });
    }

    /**
     * View Holder that contains an outfit view
     */
    public final class ItemStatsViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public Outfit outfit;
        public final TextView label;
        public final ImageView image;

        public ItemStatsViewHolder(View root) {
            super(root);
            this.root = root;
            label = (TextView) root.findViewById(R.id.item_label);
            image = (ImageView) root.findViewById(R.id.item_image);
        }
    }
}
