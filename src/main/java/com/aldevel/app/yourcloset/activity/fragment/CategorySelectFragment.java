/*
 * Shows closet categories as a two-level expandable list, top-level categories over their
 * subcategories, and turns child clicks into a category filter sent to the host activity.
 * loadCategories fills categories and categoriesByParent from two content provider queries and
 * rolls subcategory counts and icons up into each parent. onCreateView builds the adapter from
 * them and installs the click handler, which also toggles ids in selectedIds when show-selected is
 * on. While started, the fragment listens for ItemCategoryModifiedEvent and reloads both
 * structures into the existing adapter.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.event.ItemCategoryModifiedEvent;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.CategoryListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 * Category select fragment.
 */
public final class CategorySelectFragment extends android.support.v4.app.Fragment {
    /**
     * Ids of subcategories marked selected; changed only by child clicks when showSelected is
     * true.
     */
    public List<Integer> selectedIds = new ArrayList<>();
    ExpandableListView listView;
    List<Category> categories;
    /**
     * Parent category id to its subcategories in sort order. A non-empty list always starts with a
     * synthetic "all items" entry whose id is -1, so child position 0 is that entry.
     */
    SparseArray<List<Category>> categoriesByParent;
    CategoryListAdapter categoryAdapter;
    boolean showSelected = false;
    /**
     * Read from the arguments in onCreate; each child click replaces its category and hands this
     * same object to the listener.
     */
    private ClosetFilter filter;
    private OnCategoryFilterListener listener;

    public CategorySelectFragment() {
    }

    /**
     * The "filter" and "show-selected" keys must match the ones read back in onCreate(Bundle).
     */
    public static CategorySelectFragment newInstance(ClosetFilter filter, boolean showSelected) {
        CategorySelectFragment fragment = new CategorySelectFragment();
        Bundle args = new Bundle();
        args.putParcelable("filter", filter);
        args.putInt("activity-state", 0);
        args.putBoolean("show-selected", showSelected);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Assigns new collections rather than clearing the old ones, and the click handler reads the
     * fields at click time, so it sees the latest load. The first query gives top-level categories
     * with an empty child list each; the second gives subcategories with count, latest item id and
     * icon, filed under their parent id.
     */
    private void loadCategories(ContentResolver contentResolver) {
        this.categories = new ArrayList<>();
        this.categoriesByParent = new SparseArray<>();
        String[] projection;
        Cursor cursor;
        projection = new String[]{"_id", "parent_category", "sort_order"};
        cursor = contentResolver.query(ClosetContentProvider.parentCategoryUri, projection, null, null,
                "sort_order asc");
        while (cursor.moveToNext()) {
            categories.add(new Category(cursor.getInt(0), cursor.getString(1), 0, cursor.getInt(2)));
            categoriesByParent.put(cursor.getInt(0), new ArrayList<Category>());
        }
        cursor.close();
        projection = new String[]{"_id", "category", "parent_category_id", "count", "item_id", "icon_location",
                "sort_order"};
        cursor = contentResolver.query(ClosetContentProvider.categoryCountUri, projection, null, null,
                "sort_order asc");
        while (cursor.moveToNext()) {
            int parentId = cursor.getInt(cursor.getColumnIndex("parent_category_id"));
            Category category = new Category(cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("category")),
                    cursor.getInt(cursor.getColumnIndex("parent_category_id")),
                    cursor.getInt(cursor.getColumnIndex("count")),
                    cursor.getInt(cursor.getColumnIndex("item_id")),
                    cursor.getString(cursor.getColumnIndex("icon_location")),
                    cursor.getInt(cursor.getColumnIndex("sort_order")));
            List<Category> list = categoriesByParent.get(parentId);
            // The first subcategory of a parent gets a synthetic "all items" entry ahead of it: id
            // -1, count 0, item id -1, sort order one below that child's (3 when the child's is
            // 4).
            if (list.size() == 0) {
                list.add(new Category(-1, getString(R.string.select_category_all_items), parentId, 0, -1, null, category.sortOrder-1));
            }
            list.add(category);
        }
        cursor.close();
        // Rolls children into their parent: children with 3 and 5 items raise its count by 8, and
        // it takes the icon of the child with the highest latest item id. The synthetic entry adds
        // 0 and has item id -1; on equal ids the earlier child keeps the icon since the test is
        // strict.
        for (Category category : categories) {
            for (Category subCategory : categoriesByParent.get(category.category_id)) {
                category.count += subCategory.count;
                if (category.latestItemId < subCategory.latestItemId) {
                    category.latestItemId = subCategory.latestItemId;
                    category.iconLocation = subCategory.iconLocation;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_category_select, container, false);
        listView = (ExpandableListView) view.findViewById(R.id.expandableListView);
        loadCategories(getActivity().getContentResolver());
        categoryAdapter = new CategoryListAdapter(getActivity(), categories, categoriesByParent, selectedIds);
        listView.setAdapter(categoryAdapter);
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
                                        long id) {
                Category firstLevel = categories.get(groupPosition);
                Category secondLevel = categoriesByParent.get(firstLevel.category_id).get(childPosition);
                // Replaced on every child click, the "all items" entry included, whose id -1 goes
                // into the filter.
                filter.category = new Category(secondLevel.category_id, secondLevel.name, firstLevel.category_id, firstLevel);
                boolean isNew = false;
                // Toggles a real subcategory: a present id is removed, a missing one appended.
                // Removal goes through indexOf so List.remove(int) removes by position rather than
                // using the id as an index.
                if (secondLevel.category_id >= 0 && showSelected) {
                    if (selectedIds.contains(secondLevel.category_id)) {
                        if (!isNew) {
                            selectedIds.remove(selectedIds.indexOf(secondLevel.category_id));
                        }
                    } else {
                        isNew = true;
                        selectedIds.add(secondLevel.category_id);
                    }
                    categoryAdapter.notifyDataSetChanged();
                }
                boolean showAll = false;
                // For the "all items" entry showAll stays true through the loop, so only the add
                // branch runs: every child id not yet selected, -1 included, is appended and none
                // removed.
                if (secondLevel.category_id == -1 && showSelected) {
                    showAll = true;
                    for (Category category : categoriesByParent.get(firstLevel.category_id)) {
                        if (selectedIds.contains(category.category_id)) {
                            if (!showAll) {
                                selectedIds.remove(selectedIds.indexOf(category.category_id));
                            }
                        } else {
                            selectedIds.add(category.category_id);
                        }
                    }
                    categoryAdapter.notifyDataSetChanged();
                }
                // Called on every child click, whether or not showSelected is set; returning true
                // marks the click handled.
                listener.onCategoryFilterChanged(filter);
                return true;
            }
        });
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCategoryFilterListener) {
            listener = (OnCategoryFilterListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, with selectedIds, across configuration changes so selections
        // survive.
        setRetainInstance(true);
        if (getArguments() != null) {
            this.filter = getArguments().getParcelable("filter");
            this.showSelected = getArguments().getBoolean("show-selected");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onCreateView, so categoryAdapter exists when a sticky event is delivered
        // right on registration.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Sticky, so a change posted while stopped is still delivered on the next registration. The
     * event is removed only under MainActivity; under other hosts it is redelivered at each
     * registration.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onItemCategoryModifiedEvent(ItemCategoryModifiedEvent event) {
        if (event != null) {
            if (getActivity() instanceof MainActivity) {
                org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(event);
            }
            this.loadCategories(getActivity().getContentResolver());
            this.categoryAdapter.updateData(categories, categoriesByParent);
            this.categoryAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public interface OnCategoryFilterListener {
        void onCategoryFilterChanged(ClosetFilter filter);
    }
}
