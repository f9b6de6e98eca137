/*
 * RecyclerView adapter for editing a list of categories. It indents child categories and offers an
 * add-to-group button only on top-level groups. Touching a row's reorder handle hands that row to
 * the ItemTouchHelper for dragging. The edit, delete and add buttons report the row's category to
 * the CategoryAdapterListener. The list is kept by reference, so the caller changes it and
 * notifies the adapter itself.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Category;

import java.util.List;

public final class CategoryAdapter extends RecyclerView.Adapter {

    /**
     * A null list is treated as empty by getItemCount.
     */
    List<Category> categories;
    android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper;
    CategoryAdapterListener listener;

    public CategoryAdapter(List<Category> categories, android.support.v7.widget.helper.ItemTouchHelper itemTouchHelper, CategoryAdapterListener listener) {
        this.categories = categories;
        this.itemTouchHelper = itemTouchHelper;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so onBindViewHolder is never asked to read from it.
        return (null != categories ? categories.size() : 0);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.view_edit_category_list_item, parent, false);
        return new CategoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        final CategoryViewHolder holder = (CategoryViewHolder) viewHolder;
        // The category is stored on the holder, and each listener below reads holder.category when
        // clicked. Rebinding a reused holder therefore redirects its clicks to the new row's
        // category.
        holder.category = categories.get(position);
        holder.nameText.setText(holder.category.name);
        // A parentCategoryId above 0 marks a child, which gets the indent tab. Exactly 0 marks a
        // group, which alone gets the add button. A negative value gets neither.
        holder.startTab.setVisibility(holder.category.parentCategoryId > 0 ? View.VISIBLE : View.GONE);
        holder.addGroupButton.setVisibility(holder.category.parentCategoryId == 0 ? View.VISIBLE : View.GONE);
        // Every touch event on the reorder handle is passed to itemTouchHelper. Returning false
        // leaves the event unconsumed.
        holder.reorderButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                itemTouchHelper.startDrag(holder);
                return false;
            }
        });

        holder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onEditCategory(holder.category);
            }
        });

        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onDeleteCategory(holder.category);
            }
        });
        // Non-group rows get a null listener, so a view reused from a group row cannot keep firing
        // onAddCategoryForGroup for a child.
        holder.addGroupButton.setOnClickListener(holder.category.parentCategoryId == 0 ? new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onAddCategoryForGroup(holder.category);
            }
        }: null);
    }

    /**
     * Callbacks for the edit, delete and add buttons. Reordering goes through itemTouchHelper
     * instead.
     */
    public interface CategoryAdapterListener {
        public void onEditCategory(Category category);
        public void onDeleteCategory(Category category);
        public void onAddCategoryForGroup(Category category);
    }

    /**
     * Looks up the row's views once at creation; category is filled in on every bind.
     */
    public final class CategoryViewHolder extends RecyclerView.ViewHolder {
        public final View itemView;
        public final TextView nameText;
        public final View startTab;
        public final View addGroupButton;
        public final View reorderButton;
        public final View editButton;
        public final View deleteButton;

        public Category category;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            nameText = (TextView)this.itemView.findViewById(R.id.edit_category_text);
            startTab = this.itemView.findViewById(R.id.edit_category_start_tab);
            addGroupButton = this.itemView.findViewById(R.id.add_category_for_group_button);
            reorderButton = this.itemView.findViewById(R.id.reorder_category_button);
            editButton = this.itemView.findViewById(R.id.edit_category_button);
            deleteButton = this.itemView.findViewById(R.id.delete_category_button);
        }
    }
}
