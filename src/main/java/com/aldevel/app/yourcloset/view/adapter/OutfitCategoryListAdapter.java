/*
 * Feeds an ExpandableListView with outfit categories. Group rows come from categories, and each
 * group's children are the list stored in childrenByGroupId under that group's id. Child lookups
 * go from group position to group id to child position, so every group needs an entry in the
 * SparseArray. A child with id -1 is drawn as a row for all outfits in its group. Real children
 * and groups show an outfit count and an icon from iconLocation, or the default outfit drawable
 * when there is none.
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
import com.aldevel.app.yourcloset.model.OutfitCategory;

import java.util.List;

public final class OutfitCategoryListAdapter extends BaseExpandableListAdapter {

    protected Context context;
    protected List<OutfitCategory> categories;
    /**
     * Keyed by the group's OutfitCategory.id. A list may hold a child with id -1, which is shown
     * as the all-outfits row.
     */
    protected SparseArray<List<OutfitCategory>> childrenByGroupId;

    public OutfitCategoryListAdapter(Context context,
                               List<OutfitCategory> categories,
                               SparseArray<List<OutfitCategory>> childrenByGroupId) {
        this.context = context;
        this.categories = categories;
        this.childrenByGroupId = childrenByGroupId;
    }

    /**
     * Both sources are replaced together, because child lookups key one by the other. No
     * notification is sent, so notifyDataSetChanged must follow.
     */
    public final void updateData(List<OutfitCategory> categories,
                                 SparseArray<List<OutfitCategory>> childrenByGroupId) {
        this.categories = categories;
        this.childrenByGroupId = childrenByGroupId;
    }

    @Override
    public final Object getChild(int groupPosition, int childPosititon) {
        // For example, group 1 with id 9 returns childrenByGroupId.get(9).get(childPosititon). A
        // missing key gives null and the call fails.
        return this.childrenByGroupId.get(categories.get(groupPosition).id).get(childPosititon);
    }

    @Override
    public final long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within a group, so the same id repeats across groups.
        // hasStableIds returns false to match.
        return childPosition;
    }

    @Override
    public final View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        OutfitCategory child = (OutfitCategory) getChild(groupPosition, childPosition);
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
        // Both branches reset the image and count visibility, because a recycled row may last have
        // shown the other kind of child.
        if (child.id == -1) {
            //Show this child not as a real child item but as the first item in the group
            convertView.findViewById(R.id.category_list_item_image).setVisibility(View.GONE);
            countText.setVisibility(View.GONE);
            // The label uses the parent group's name instead of the child's name.
            childText = this.context.getString(R.string.label_category_list_outfits_in,
                    this.categories.get(groupPosition).name);
            icon.setImageResource(R.drawable.ic_hangar_black_48dp);
        }
        else {
            convertView.findViewById(R.id.category_list_item_image).setVisibility(View.VISIBLE);
            countText.setVisibility(View.VISIBLE);
            countText.setText(this.context.getString(R.string.label_category_list_outfit_count, child.count));
            // A null or empty iconLocation falls back to the outfit drawable. Otherwise ImageUtils
            // maps the stored path to a file URI.
            if (child.iconLocation != null && !child.iconLocation.isEmpty()) {
                icon.setImageURI(ImageUtils.getExternalFileUri(context, child.iconLocation));
            } else {
                icon.setImageResource(R.drawable.ic_outfit_black_48dp);
            }
        }

        textView.setText(childText);
        return convertView;
    }



    @Override
    public final int getChildrenCount(int groupPosition) {
        // Counts every stored child, including an id -1 row if one is present.
        return this.childrenByGroupId.get(categories.get(groupPosition).id).size();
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
        // Group ids are positions as well, so they shift whenever categories is replaced.
        return groupPosition;
    }

    @Override
    public final View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        OutfitCategory category = (OutfitCategory) getGroup(groupPosition);
        String headerTitle = category.name;
        if (convertView == null) {
            LayoutInflater infalInflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = infalInflater.inflate(R.layout.view_category_list_group, null);
        }

        TextView headerTextView = (TextView) convertView
                .findViewById(R.id.category_list_header);
        // Bold is set in code on each bind, so every header shows it, whether new or recycled.
        headerTextView.setTypeface(null, Typeface.BOLD);
        headerTextView.setText(headerTitle);

        TextView countText = (TextView) convertView.findViewById(R.id.category_list_header_count);
        // Groups use the same outfit-count string as children, filled with the group's own count.
        countText.setText(this.context.getString(R.string.label_category_list_outfit_count, category.count));

        ImageView icon = (ImageView) convertView.findViewById(R.id.category_list_header_image);
        if (category.iconLocation != null && !category.iconLocation.isEmpty()) {
            icon.setImageURI(ImageUtils.getExternalFileUri(context, category.iconLocation));
        } else {
            icon.setImageResource(R.drawable.ic_outfit_black_48dp);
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
