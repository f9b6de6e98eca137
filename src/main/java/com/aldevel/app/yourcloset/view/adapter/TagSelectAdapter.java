/*
 * Lists tags, marks those in selectedTags with a check, and toggles a tag's membership when its
 * row is tapped. selectedTags is changed in place, so whoever passed the list reads the current
 * selection from it. No notification is sent, because the tapped row updates its own check mark.
 * When longClickEnabled is set, a long press reports the tag to the TagSelectListener.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Tag;

import java.util.List;

public final class TagSelectAdapter extends RecyclerView.Adapter {
    Context context;
    List<Tag> tags;
    TagSelectListener listener;
    /**
     * Membership uses contains and remove, so it depends on how Tag compares for equality.
     */
    List<Tag> selectedTags;
    boolean longClickEnabled;

    public TagSelectAdapter(Context context, List<Tag> tags, TagSelectListener listener,
                            List<Tag> selectedTags, boolean longClickEnabled) {
        this.context = context;
        this.tags = tags;
        this.listener = listener;
        this.selectedTags = selectedTags;
        this.longClickEnabled = longClickEnabled;

    }

    @Override
    public final int getItemCount() {
        return tags == null ? 0 : tags.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_detail_list_item, parent, false);
        return new TagViewHolder(v);
    }

    public interface TagSelectListener {
        void onTagLongPressed(Tag tag);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final TagViewHolder holder = (TagViewHolder) viewHolder;
        final Tag tag = tags.get(position);
        holder.nameText.setText(tag.name);
        // Set on every bind, because a recycled row keeps the check visibility of the tag it last
        // showed.
        holder.checkButton.setVisibility(selectedTags.contains(tag) ? View.VISIBLE : View.GONE);
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // For example, a tap on a checked tag removes it and hides the mark, and a second
                // tap adds it back and shows the mark.
                if (selectedTags.contains(tag)) {
                    selectedTags.remove(tag);
                    holder.checkButton.setVisibility(View.GONE);

                }
                else {
                    selectedTags.add(tag);
                    holder.checkButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Without longClickEnabled, no long-press listener is set. The flag is the same for every
        // row of one adapter, so recycled rows never carry one.
        if (longClickEnabled) {
            holder.root.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public final boolean onLongClick(View v) {
                    listener.onTagLongPressed(tag);
                    // Returning true marks the long press as handled, so the ordinary click toggle
                    // does not also run.
                    return true;
                }
            });
        }
    }

    public final class TagViewHolder extends RecyclerView.ViewHolder {
        View root;
        TextView nameText;
        ImageButton checkButton;
        public TagViewHolder(View root) {
            super(root);
            this.root = root;
            nameText = (TextView) root.findViewById(R.id.item_detail_select_value);
            checkButton = (ImageButton) root.findViewById(R.id.item_detail_select_check);
        }
    }
}
