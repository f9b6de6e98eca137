/*
 * Feeds an ExpandableListView with a two-level category tree. Each group row is a Category from
 * the categories list, and its children are the list stored in childrenByGroupId under that
 * group's category_id. Every child lookup first resolves the group by position and then uses its
 * category_id as the SparseArray key, so each group needs a matching entry. A child whose
 * category_id is -1 is drawn as a row for all items in the group rather than as a subcategory. For
 * real children, selectedIds decides which rows show the select button.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.Category;

import java.util.List;

public final class CategoryListAdapter extends BaseExpandableListAdapter {

    protected Context context;
    protected List<Category> categories;
    protected SparseArray<List<Category>> childrenByGroupId;
    /**
     * Category ids whose rows show the select button. The list is kept by reference, so changes
     * made by its owner appear the next time a row is bound.
     */
    protected List<Integer> selectedIds;

    public CategoryListAdapter(Context context,
                               List<Category> categories,
                               SparseArray<List<Category>> childrenByGroupId,
                               List<Integer> selectedIds) {
        this.context = context;
        this.categories = categories;
        this.childrenByGroupId = childrenByGroupId;
        this.selectedIds = selectedIds;
    }

    /**
     * Replaces both data sources together, because every child lookup keys childrenByGroupId by
     * the category_id of a group in categories. It does not notify the list, so
     * notifyDataSetChanged must follow for rows to change.
     */
    public final void updateData(List<Category> categories,
                                 SparseArray<List<Category>> childrenByGroupId) {
        this.categories = categories;
        this.childrenByGroupId = childrenByGroupId;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosititon) {
        // Goes from group position to its category_id and then to that group's child list. For
        // example, group 2 with category_id 7 returns
        // childrenByGroupId.get(7).get(childPosititon). A key with no entry gives null and the
        // call fails.
        return childrenByGroupId.get(categories.get(groupPosition).category_id).get(childPosititon);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        Category child = (Category) getChild(groupPosition, childPosition);
        String childText = child.name;

        // Only a null convertView is inflated; a recycled row is reused as it is.
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.view_category_list_item, null);
        }

        TextView textView = (TextView) convertView
                .findViewById(R.id.category_list_item);
        TextView countText = (TextView) convertView.findViewById(R.id.category_list_item_count);
        ImageView icon = (ImageView) convertView.findViewById(R.id.category_list_item_image);
        View selectButton;
        // Both branches set the visibility of the image, the count and the select button on every
        // bind, because a recycled row may last have shown the other kind of child.
        if (child.category_id == -1) {
            //Show this child not as a real child item but as the first item in the group
            convertView.findViewById(R.id.category_list_item_image).setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
            // The label is built from the parent group's name in place of child.name.
            childText = this.context.getString(R.string.label_category_list_all_items_in,
                    this.categories.get(groupPosition).name);
            icon.setImageResource(R.drawable.ic_hangar_black_48dp);
            selectButton = convertView.findViewById(R.id.select_category_button);
            selectButton.setVisibility(View.GONE);
        }
        else {
            convertView.findViewById(R.id.category_list_item_image).setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            countText.setText(this.context.getString(R.string.label_category_list_item_count, child.count));
            // A null or empty icon path falls back to the hanger drawable. Otherwise ImageUtils
            // turns the stored path into a file URI.
            if (child.iconLocation != null && !child.iconLocation.isEmpty()) {
                icon.setImageURI(ImageUtils.getExternalFileUri(context, child.iconLocation));
            } else {
                icon.setImageResource(R.drawable.ic_hangar_black_48dp);
            }
            selectButton = convertView.findViewById(R.id.select_category_button);
            // The button is visible only when the child's category_id is in selectedIds. contains
            // boxes the int, so the match is by value.
            selectButton.setVisibility(selectedIds.contains(child.category_id) ? View.VISIBLE : View.GONE);
        }

        textView.setText(childText);
        return convertView;
    }



    @Override
    public final int getChildrenCount(int groupPosition) {
        // Uses the same lookup as getChild, so the count includes any -1 row stored in the child
        // list.
        return this.childrenByGroupId.get(categories.get(groupPosition).category_id).size();
    }

    @Override
    public final Object getGroup(int groupPosition) {
        return this.categories.get(groupPosition);
    }

    @Override
    public final int getGroupCount() {
        return this.categories.size();
    }

    @Override
    public final long getGroupId(int groupPosition) {
        // Group and child ids are plain positions and shift when the data changes, which is why
        // hasStableIds returns false.
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        Category category = (Category) getGroup(groupPosition);
        String headerTitle = category.name;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.view_category_list_group, null);
        }

        TextView headerTextView = (TextView) convertView
                .findViewById(R.id.category_list_header);
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setText(headerTitle);

        TextView countText = (TextView) convertView.findViewById(R.id.category_list_header_count);
        // Groups use the same count string as children, filled with the group's own count.
        countText.setText(this.context.getString(R.string.label_category_list_item_count, category.count));

        ImageView icon = (ImageView) convertView.findViewById(R.id.category_list_header_image);
        if (category.iconLocation != null && !category.iconLocation.isEmpty()) {
            icon.setImageURI(ImageUtils.getExternalFileUri(context, category.iconLocation));
        } else {
            icon.setImageResource(R.drawable.ic_hangar_black_48dp);
        }


        return convertView;
    }

    @Override
    public final boolean hasStableIds() {
        return false;
    }

    @Override
    public final boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }


}
