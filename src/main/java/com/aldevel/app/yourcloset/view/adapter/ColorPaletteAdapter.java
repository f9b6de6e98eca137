/*
 * RecyclerView adapter that shows one swatch per color string. Each string is parsed with
 * Color.parseColor to set the swatch's background. A click passes the original string, not the
 * parsed int, to the OnColorSelectedListener.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.ColorPaletteFragment.OnColorSelectedListener;

import java.util.List;

public final class ColorPaletteAdapter
        extends RecyclerView.Adapter {

    final OnColorSelectedListener listener;

    private final List<String> colors;

    public ColorPaletteAdapter(List<String> values, OnColorSelectedListener listener) {
        this.colors = values;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // No null check: the list must be non-null.
        return colors.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_color_palette, parent, false);
        return new ColorViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final ColorViewHolder holder = (ColorViewHolder) viewHolder;
        holder.color = colors.get(position);
        // Color.parseColor accepts forms such as "#RRGGBB", "#AARRGGBB" and a few color names, and
        // throws IllegalArgumentException otherwise, so a bad entry fails during binding.
        holder.swatch.setBackgroundColor(Color.parseColor(colors.get(position)));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener, clicks are ignored.
                if (listener != null) {
                    listener.onColorSelected(holder.color);
                }
            }
        });
    }

    public final class ColorViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView swatch;
        public String color;

        public ColorViewHolder(View view) {
            super(view);
            itemView = view;
            swatch = (TextView) view.findViewById(R.id.color);
        }

        @Override
        public String toString() {
            // Appends the color string in quotes to the default holder description.
            return super.toString() + " '" + color + "'";
        }
    }
}
