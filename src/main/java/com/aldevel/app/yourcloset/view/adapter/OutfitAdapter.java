/*
 * Binds outfit rows from a cursor into a grid of thumbnail cells and keeps a set of the outfit ids
 * picked in multi-select mode. Each bind builds an Outfit from the row's columns and hands it the
 * cell's three image views. It then sets the Outfit's checked state from selectedIds, so a
 * recycled cell shows the state of its current outfit. The public multiSelect flag decides on
 * every bind whether cells get an inset and a visible unchecked circle. A tap in that mode toggles
 * the id before the listener is told.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.OutfitListFragment;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.Outfit;

import java.util.HashSet;
import java.util.Set;

public final class OutfitAdapter extends CursorRecyclerAdapter {

    final OutfitListFragment.OnOutfitSelectedListener listener;
    private Context context;

    public boolean multiSelect = false;
    /**
     * Holds values of the _id column. It outlives rebinding because cells read it on each bind,
     * and only toggleSelection changes it here.
     */
    public Set<Integer> selectedIds = new HashSet<>();       //存储已经选择过的id

    public OutfitAdapter(Context context, OutfitListFragment.OnOutfitSelectedListener listener) {
        super(context);
        this.listener =  listener;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        LayoutInflater inflater =  LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.fragment_outfit, viewGroup, false);
        return new OutfitViewHolder(view);
    }

    @Override
    public void bindCursorRow(RecyclerView.ViewHolder viewHolders, Cursor cursor) {
        final OutfitViewHolder holder = (OutfitViewHolder)viewHolders;
        // Columns are looked up by name on every bind, so the cursor must provide all five.
        holder.outfit = new Outfit(cursor.getInt(cursor.getColumnIndex("_id")),
                cursor.getString(cursor.getColumnIndex("title")),
                cursor.getString(cursor.getColumnIndex("image_location")),
                cursor.getString(cursor.getColumnIndex("thumbnail_location")),
                cursor.getInt(cursor.getColumnIndex("background_color")));
        // Clearing first keeps a recycled cell from showing the previous outfit's thumbnail.
        holder.thumbnailView.setImageDrawable(null);
        holder.thumbnailView.setImageURI(ImageUtils.getExternalFileUri(context,holder.outfit.thumbnailLocation));

        // The click listener reads the outfit back from this tag.
        holder.thumbnailView.setTag(R.id.image, holder.outfit);
        holder.outfit.itemImageView = holder.thumbnailView;
        holder.outfit.itemUncheckedView = holder.uncheckedCircle;
        holder.outfit.itemCheckedView = holder.checkedCircle;
        Outfit outfitInView = holder.outfit;        //outfit model：封装了控件的属性，可以直接配置控件
        // If id 7 was picked earlier, a cell later rebound to outfit 7 comes back selected.
        if (selectedIds.contains(outfitInView.id)) {     //如果当前服饰对象是已经选择过
            outfitInView.selectItem();
        } else {
            outfitInView.unSelectItem();
        }

        //如果是多选模式，则设置控件边距；否则去掉控件边距
        if (multiSelect) {
            // The cast needs the thumbnail's parent to be a RelativeLayout, and the margins are in
            // pixels.
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) holder.outfit.itemImageView.getLayoutParams();
            ll.setMargins(40, 40, 40, 40);
            holder.outfit.itemImageView.setLayoutParams(ll);
            holder.outfit.itemUncheckedView.setVisibility(View.VISIBLE);
        } else {
            RelativeLayout.LayoutParams ll = (RelativeLayout.LayoutParams) holder.outfit.itemImageView.getLayoutParams();
            ll.setMargins(0, 0, 0, 0);
            holder.outfit.itemImageView.setLayoutParams(ll);
            // Both circles are hidden outside multi-select, whatever the selection, but the ids in
            // selectedIds are kept.
            holder.outfit.itemUncheckedView.setVisibility(View.INVISIBLE);
            holder.outfit.itemCheckedView.setVisibility(View.INVISIBLE);
        }
        holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {        //单击click事件
                Outfit item = (Outfit) view.getTag(R.id.image);
                if (multiSelect) {
                    // Toggling before the callback lets the listener see the updated selection.
                    toggleSelection(item);
                }
                listener.onOutfitSelected(item);
            }
        });
    }

    //设置该服饰对象item是否已经被选择过（如果没有选择过则被选择，否则取消被选择）
    synchronized void toggleSelection(Outfit item){
        // The first tap on id 7 adds it, and a second tap removes it again.
        if (selectedIds.contains(item.id)) {
            selectedIds.remove(item.id);
        } else {
            selectedIds.add(item.id);
        }
    }

    /**
     * View Holder that contains an outfit view
     */
    public final class OutfitViewHolder extends RecyclerView.ViewHolder {
        public final View root;                             //根布局
        public final ImageView thumbnailView;               //与display相关的控件
        public final ImageView uncheckedCircle;             //同上
        public final ImageView checkedCircle;               //同上
        public Outfit outfit;                               //outfit对象：尝试将控件生成对象，并配置其属性

        public OutfitViewHolder(View root) {
            super(root);
            this.root = root;
            // The ids come from the fragment_outfit layout that onCreateViewHolder inflates.
            thumbnailView = (ImageView) root.findViewById(R.id.image);
            uncheckedCircle = (ImageView) root.findViewById(R.id.item_unchecked_circle);
            checkedCircle =  (ImageView) root.findViewById(R.id.item_checked_circle);
        }
    }

}
