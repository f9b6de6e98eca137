/*
 * RecyclerView adapter listing collections with a name, a count label, and hidden delete and edit
 * areas. A long press reveals those areas. A plain click first hides them if they are showing, and
 * only when they were already hidden does it report the collection to the listener with code 3.
 * The delete and edit buttons hide the areas and report codes 2 and 1. The holder's controlsHidden
 * flag, kept by setControlsHidden, is what lets a click tell "dismiss controls" from "select".
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CollectionListFragment.OnCollectionSelectedListener;
import com.aldevel.app.yourcloset.model.Collection;

import java.util.List;

public final class CollectionAdapter
        extends RecyclerView.Adapter {


    /**
     * May be null; every click handler checks it, so without a listener the rows still bind and
     * the long press still reveals controls.
     */
    final OnCollectionSelectedListener listener;
    private final Context context;
    private final List<Collection> collections;

    public CollectionAdapter(Context context,
                             List<Collection> collectionList,
                             OnCollectionSelectedListener listener) {
        this.context = context;
        this.collections = collectionList;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return (null != collections ? collections.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_collection, parent, false);
        return new CollectionViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final CollectionViewHolder holder = (CollectionViewHolder) viewHolder;
        holder.collection = collections.get(position);
        // A reused row starts with its controls hidden, whatever the row it showed before.
        holder.setControlsHidden(true);
        // The label comes from the label_category_list_outfit_count string resource, formatted
        // with the collection's count.
        holder.countText.setText(context.getString(R.string.label_category_list_outfit_count, collections.get(position).count));
        holder.nameText.setText(collections.get(position).name);
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                holder.setControlsHidden(false);
                // Returning true consumes the long press, so it does not also act as a click.
                return true;
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // setControlsHidden returns true only if it changed the flag. For example,
                    // with controls showing, the first click hides them and returns true, so
                    // nothing is selected. A second click returns false and selects with code 3.
                    if (!holder.setControlsHidden(true)) {
                        listener.onCollectionSelected(holder.collection, 3);
                    }
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Controls are hidden before the listener runs, so the row is back in its
                    // plain state whatever the listener does.
                    holder.setControlsHidden(true);
                    listener.onCollectionSelected(holder.collection, 2);
                }
            }
        });
        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    holder.setControlsHidden(true);
                    listener.onCollectionSelected(holder.collection, 1);
                }
            }
        });

    }

    public final class CollectionViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nameText;
        public final ImageView imageView;
        public final TextView countText;
        public final View deleteArea;
        public final View editArea;
        public final ImageButton deleteButton;
        public final ImageButton editButton;

        public Collection collection;
        /**
         * Starts true; onBindViewHolder sets it again each bind.
         */
        public boolean controlsHidden = true;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView)itemView.findViewById(R.id.collection_name);
            countText = (TextView)itemView.findViewById(R.id.collection_count);
            imageView = (ImageView)itemView.findViewById(R.id.collection_image);
            deleteArea = itemView.findViewById(R.id.delete_collection_area);
            editArea = itemView.findViewById(R.id.edit_collection_area);
            deleteButton = (ImageButton)itemView.findViewById(R.id.delete_collection_button);
            editButton= (ImageButton)itemView.findViewById(R.id.edit_collection_button);
        }

        /**
         * Sets both areas' visibility on every call, even when the flag already matches, then
         * returns whether the flag actually changed. The method is synchronized on the holder.
         */
        public final synchronized boolean setControlsHidden(boolean hidden) {
            deleteArea.setVisibility(hidden ? View.GONE : View.VISIBLE);
            editArea.setVisibility(hidden ? View.GONE : View.VISIBLE);
            boolean hadToChange = controlsHidden != hidden;
            controlsHidden = hidden;
            return hadToChange;
        }

        @Override
        public String toString() {
            // Appends the currently shown name in quotes to the default holder description.
            return super.toString() + " '" + nameText.getText() + "'";
        }
    }
}
