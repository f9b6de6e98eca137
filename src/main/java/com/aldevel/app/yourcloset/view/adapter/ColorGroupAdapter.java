/*
 * Shows one swatch per color key in itemsByColor, each with the number of closet items in that
 * color, and turns a tap into a ClosetFilter sent to the listener. The keys are copied once into
 * the colors array at construction, so positions follow the map's key iteration order. Keys added
 * to the map later are not in that array. Each bind creates a click listener that owns its own
 * filter, with a match percentage derived from matchThreshold.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.ColorSelectFragment;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;

import java.util.Map;
import java.util.Set;

public final class ColorGroupAdapter extends RecyclerView.Adapter {
    private final Context context;
    private final int matchThreshold;
    private Integer[] colors;
    private final Map<Integer, Set<ClosetItem>> itemsByColor;
    final ColorSelectFragment.OnColorFilterListener listener;

    public ColorGroupAdapter(Context context, ColorSelectFragment.OnColorFilterListener listener, Map<Integer, Set<ClosetItem>> itemsByColor, int matchThreshold) {
        this.context = context;
        this.listener = listener;
        this.itemsByColor = itemsByColor;
        this.matchThreshold = matchThreshold;
        // With a null map, colors stays null. getItemCount then returns 0, so onBindViewHolder
        // never reads the array.
        if (itemsByColor != null) {
            this.colors = new Integer[itemsByColor.keySet().size()];
            itemsByColor.keySet().toArray(colors);
        }

    }

    @Override
    public final int getItemCount() {
        return itemsByColor == null ? 0 : itemsByColor.keySet().size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_color_select, parent, false);
        return new ColorViewHolder(v);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ColorViewHolder holder = (ColorViewHolder) viewHolder;

        // The position indexes the key snapshot, and the same color is then used as the map key to
        // count its items.
        holder.swatch.setBackgroundColor(colors[position]);
        holder.countText.setText(context.getString(R.string.label_category_list_item_count,
                itemsByColor.get(colors[position]).size()));
        // A new listener is made on every bind, so a recycled row never keeps the color of the row
        // it last showed.
        holder.root.setOnClickListener(new ColorClickListener(colors[position], matchThreshold));

    }

    public final class ColorViewHolder extends RecyclerView.ViewHolder {
        public final View root;
        public final ImageView swatch;
        public final TextView countText;

        public ColorViewHolder(View view)
        {
            super(view);
            root = view;
            swatch = (ImageView) root.findViewById(R.id.color_image);
            countText = (TextView) root.findViewById(R.id.color_count);
        }

        @Override
        public final String toString()
        {
            return super.toString() + " '" + countText.getText() + "'";
        }
    }

    public final class ColorClickListener implements View.OnClickListener {

        /**
         * One filter is built per listener when the row is bound, so every tap on that row passes
         * the same object.
         */
        final ClosetFilter filter = new ClosetFilter();

        /**
         * For example, a matchThreshold of 15 stores colorMatchPercentage 85, and a threshold of 0
         * stores 100.
         */
        public ColorClickListener(int color, int matchThreshold) {
            filter.color = color;
            filter.colorMatchPercentage = 100 - matchThreshold; // match to the requested precision level, 100 - threshold.
        }

        @Override
        public final void onClick(View v) {
            // Taps are ignored when no listener was given.
            if (listener != null)
                listener.onCategoryFilterChanged(filter);
        }
    }

}
