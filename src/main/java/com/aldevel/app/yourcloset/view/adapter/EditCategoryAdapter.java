/*
 * Lists outfit categories for editing, one row each with edit, delete and reorder controls, plus
 * add-subcategory for top-level categories. Each bind stores the row's OutfitCategory in its view
 * holder, and the click listeners read it from there when tapped and pass it to the
 * EditCategoryListener. Touching the reorder handle asks the ItemTouchHelper given at construction
 * to start dragging that holder. The adapter never changes the categories list itself and leaves
 * edits and moves to the listener and the helper.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.OutfitCategory;

import java.util.List;

public final class EditCategoryAdapter extends RecyclerView.Adapter {
    /**
     * Held by reference; a null list shows no rows.
     */
    List<OutfitCategory> categories;
    android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
    EditCategoryListener listener;

    public EditCategoryAdapter(List<OutfitCategory> categories, android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper, EditCategoryListener listener) {
        this.categories = categories;
        this.itemTouchHelper = itemTouchHelper;
        this.listener = listener;
    }

    @Override
    public final int getItemCount() {
        return categories == null ? 0 : categories.size();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_edit_category_list_item, parent, false);
        return new EditCategoryViewHolder(v);
    }

    /**
     * Callbacks for the row buttons. Each one receives the category bound to the row at the moment
     * of the tap.
     */
    public interface EditCategoryListener {
        void onEdit(OutfitCategory category);
        void onDelete(OutfitCategory category);
        void onAddSubcategory(OutfitCategory toCategory);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final EditCategoryViewHolder holder = (EditCategoryViewHolder) viewHolder;

        // Stored on the holder, so the listeners below read the category of the latest bind even
        // after the view is recycled.
        holder.category = categories.get(position);

        holder.nameText.setText(holder.category.name);
        // parentId decides the row kind. parentId 5 shows the indent tab and hides the add button.
        // parentId 0 hides the tab and shows the add button. A negative parentId hides both.
        holder.startTab.setVisibility(holder.category.parentId > 0 ? View.VISIBLE : View.GONE);
        holder.addButton.setVisibility(holder.category.parentId != 0 ? View.GONE : View.VISIBLE);

        holder.reorderHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                // Any touch event on the handle starts the drag, not just a press. Returning false
                // leaves the event unconsumed.
                itemTouchHelper.startDrag(holder);
                return false;
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Every button calls the listener directly, so a listener must be supplied.
                listener.onEdit(holder.category);
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                listener.onDelete(holder.category);
            }
        });

        // Rows that are not top-level get a null listener, which clears one left on a recycled
        // view.
        holder.addButton.setOnClickListener(holder.category.parentId == 0 ? new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        listener.onAddSubcategory(holder.category);
                    }
                }
                : null);

    }



    public final class EditCategoryViewHolder extends RecyclerView.ViewHolder {
        public OutfitCategory category;
        public final View root;
        public final TextView nameText;
        public final View startTab;
        public final View addButton;
        public final View reorderHandle;
        public final View editButton;
        public final View deleteButton;

        public EditCategoryViewHolder(View view)
        {
            super(view);
            root = view;
            nameText = (TextView) root.findViewById(R.id.edit_category_text);
            startTab = root.findViewById(R.id.edit_category_start_tab);
            addButton = root.findViewById(R.id.add_category_for_group_button);
            reorderHandle = root.findViewById(R.id.reorder_category_button);
            editButton = root.findViewById(R.id.edit_category_button);
            deleteButton = root.findViewById(R.id.delete_category_button);
        }


    }
}
