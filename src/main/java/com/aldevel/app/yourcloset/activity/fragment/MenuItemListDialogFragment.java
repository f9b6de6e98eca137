/*
 * Bottom sheet that offers the items of main_extended_menu as a three-column grid of buttons.
 * onCreateView inflates that menu resource into a throwaway PopupMenu's Menu and appends every
 * item to menuItems. onActivityCreated then finds the RecyclerView through the view cache and
 * binds it to an adapter over that list. A button tap passes its MenuItem to the listener chosen
 * in onAttach (the parent fragment if there is one, else the activity) and dismisses the sheet.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.Resources;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MenuItemListDialogFragment extends android.support.design.widget.BottomSheetDialogFragment {

    private final class MenuItemViewHolder extends RecyclerView.ViewHolder {
        final Button button;

        public MenuItemViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
            super(inflater.inflate(R.layout.fragment_menu_item_list_dialog_item, parent, false));
            this.button = (Button) itemView.findViewById(Resources.Ids.menuItem);
            this.button.setOnClickListener(new View.OnClickListener() {
                @Override public final void onClick(final View v) {
                    // With no listener, as after onDetach, the tap is ignored and the sheet stays
                    // open.
                    final OnMenuItemSelectedListener menuListener = listener;
                    if (menuListener != null) {
                        menuListener.onMenuItemSelected(
                                menuItems.get(MenuItemViewHolder.this.getAdapterPosition()));
                        MenuItemListDialogFragment.this.dismiss();
                    }
                }
            });
        }
    }

    private final class MenuItemAdapter extends RecyclerView.Adapter {
        private final List<MenuItem> items;

        public MenuItemAdapter(final List<? extends MenuItem> mItemList) {
            super();
            // This is an unchecked cast of the caller's list. getItemCount counts this list while
            // onBindViewHolder reads the fragment's menuItems field, so the two must stay the same
            // list; reassigning menuItems after the adapter is built would let them disagree.
            items = (List<MenuItem>) mItemList;
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            return new MenuItemViewHolder(LayoutInflater.from(parent.getContext()), parent);
        }

        @Override
        public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            final MenuItemViewHolder menuItemViewHolder = (MenuItemViewHolder) holder;
            final MenuItem menuItem = menuItems.get(position);
            menuItemViewHolder.button.setText(menuItem.getTitle());
            final Drawable icon = menuItem.getIcon();
            // The icon goes in the top slot, above the title; a null icon leaves the button
            // without one.
            menuItemViewHolder.button.setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        }
    }

    public interface OnMenuItemSelectedListener {
        boolean onMenuItemSelected(MenuItem item);
    }

    private List<? extends MenuItem> menuItems;
    private OnMenuItemSelectedListener listener;
    /**
     * Raw map from boxed view id to the view found for it, filled by findCachedView.
     */
    private HashMap viewCache;

    /**
     * Caches view lookups by id until onDestroyView() clears the cache. With no root view it returns null and
     * caches nothing. A null lookup is stored, but it reads back as null, so it is looked up again
     * next time.
     */
    private View findCachedView(final int id) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(id);
        if (view == null) {
            final View rootView = getView();
            if (rootView != null) {
                view = rootView.findViewById(id);
                viewCache.put(id, view);
            } else {
                view = null;
            }
        }
        return view;
    }

    public MenuItemListDialogFragment() {
        menuItems = new ArrayList<>();
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_menu_item_list_dialog, container, false);
        // The PopupMenu is built only to obtain an empty Menu that the menu resource can be
        // inflated into.
        final Menu menu = new PopupMenu(getContext(), view).getMenu();
        getActivity().getMenuInflater().inflate(R.menu.main_extended_menu, menu);
        for (int i = 0, size = menu.size(); i < size; i++) {
            // plus returns a new list with the item appended, so menuItems is replaced on every
            // pass and ends with the items in menu order.
            menuItems = kotlin.collections.CollectionsKt.plus(menuItems, menu.getItem(i));
        }
        return view;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        // A parent fragment takes precedence over the activity; whichever is chosen must implement
        // OnMenuItemSelectedListener or the cast throws ClassCastException.
        final android.support.v4.app.Fragment parent = getParentFragment();
        if (parent != null) {
            listener = (OnMenuItemSelectedListener) parent;
        } else {
            listener = (OnMenuItemSelectedListener) context;
        }
    }

    @Override
    public final void onDetach() {
        listener = null;
        super.onDetach();
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // Dropping cached views here keeps findCachedView from returning views of a destroyed
        // layout when the view is created again.
        if (viewCache != null) {
            viewCache.clear();
        }
    }

    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so getView() is set and the lookup finds the list;
        // menuItems has also been filled by then.
        final RecyclerView recyclerView = (RecyclerView) findCachedView(Resources.Ids.list);
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        recyclerView.setAdapter(new MenuItemAdapter(menuItems));
    }
}
