/*
 * Lets the user pick an outfit category from a two-level expandable list, with parent categories
 * as groups and their child categories as rows. loadCategories queries parents and children from
 * the content provider and groups the children under their parent id behind a leading all-outfits
 * entry. It also totals each parent's outfit count and newest outfit. onCreateView loads the data,
 * builds the adapter and reports child clicks to the host's OnCategorySelectedListener; while
 * started, the fragment reloads the data whenever an outfit category change arrives on the event
 * bus.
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
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.MainActivity;
import com.aldevel.app.yourcloset.event.OutfitCategoryModifiedEvent;
import com.aldevel.app.yourcloset.model.OutfitCategory;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.OutfitCategoryListAdapter;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.ThreadMode;

/**
 A fragment for selecting an outfit category.
 Use the {@link OutfitCategorySelectFragment#newInstance} factory method to
 create an instance of this fragment.
 */
public final class OutfitCategorySelectFragment extends android.support.v4.app.Fragment {
    private OnCategorySelectedListener listener;
    ExpandableListView listView;
    OutfitCategoryListAdapter adapter;
    /**
     * Holds the parent categories in sort order; the group position in the list indexes this list.
     */
    List<OutfitCategory> categories;
    /**
     * Maps each parent category id to its child list; every non-empty list starts with the
     * synthetic all-outfits entry.
     */
    SparseArray<List<OutfitCategory>> categoriesByParent;

    public static OutfitCategorySelectFragment newInstance(int activityState) {
        final OutfitCategorySelectFragment fragment = new OutfitCategorySelectFragment();
        final Bundle args = new Bundle();

        args.putInt("activity-state", activityState);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_category_select, container, false);

        listView = (ExpandableListView) view.findViewById(R.id.expandableListView);

        // Must run before the adapter is created, because it replaces categories and
        // categoriesByParent with new objects that the adapter is then given.
        loadCategories(getActivity().getContentResolver());

        adapter = new OutfitCategoryListAdapter(getActivity(), categories, categoriesByParent);
        listView.setAdapter(adapter);

        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override public final boolean onChildClick(final ExpandableListView parent, final View v, final int groupPosition,
                                                        final int childPosition, final long id) {

                try {
                    final OutfitCategory parentCategory = categories.get(groupPosition);
                    // childPosition counts the synthetic all-outfits entry at index 0, so tapping
                    // that row passes a category with id -1.
                    final OutfitCategory category = categoriesByParent.get(parentCategory.id).get(childPosition);
                    listener.onCategorySelected(category, parentCategory);
                } catch (final Exception e) {
                    Toast.makeText(getActivity(), R.string.toast_message_unknown_error, Toast.LENGTH_LONG).show();
                }

                return true;
            }
        });

        if (categories.size() > 0) {
            listView.expandGroup(0);
        }
        return view;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnCategorySelectedListener) {
            listener = (OnCategorySelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instance survives configuration changes, so its fields are kept, but onCreateView
        // still runs again and reloads the categories.
        setRetainInstance(true);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // register the event bus listener
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        // unregister for the event bus listener
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * handles outfit category changes
     *
     * @param event the change event, ignored if null
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public final void onOutfitCategoryModifiedEvent(final OutfitCategoryModifiedEvent event) {
        // The subscription is sticky, so the latest change event is also delivered each time
        // onStart registers. The event is removed only when the host is MainActivity; under other
        // hosts it stays and is delivered again at the next start.
        if (event != null) {
            // A category change has occurred
            // pass the event on when hosted by MainActivity
            if (getActivity() instanceof MainActivity) {
                org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(event);
            }

            // update the list
            loadCategories(getActivity().getContentResolver());
            adapter.updateData(categories, categoriesByParent);
            adapter.notifyDataSetChanged();
        }
    }

    private void loadCategories(final ContentResolver resolver) {
        categories = new ArrayList<>();
        categoriesByParent = new SparseArray<>();

        final String[] projection = {"_id", "name", "sort_order"};

        Cursor cursor = resolver.query(ClosetContentProvider.parentOutfitCategoryUri, projection, null, null,
                "sort_order asc");

        while (cursor.moveToNext()) {
            // Parent rows are built with 0 as the third argument and their sort order as the
            // fourth; counts and the newest outfit are filled in by the loop at the end.
            categories.add(new OutfitCategory(cursor.getInt(0), cursor.getString(1), 0, cursor.getInt(2)));
            // Every parent gets a list, even with no children, so the totals loop and the adapter
            // find a list for each group.
            categoriesByParent.put(cursor.getInt(0), new ArrayList<OutfitCategory>());
        }
        cursor.close();

        String[] childProjection = {"_id", "name", "parent_outfit_category_id",
                "count", "outfit_id", "icon_location", "sort_order"};

        cursor = resolver.query(ClosetContentProvider.outfitCategoryUri, childProjection, null, null,
                "sort_order asc");
        while (cursor.moveToNext()) {
            final OutfitCategory category = new OutfitCategory(
                    cursor.getInt(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("count")),
                    cursor.getInt(cursor.getColumnIndex("outfit_id")),
                    cursor.getString(cursor.getColumnIndex("icon_location")),
                    cursor.getInt(cursor.getColumnIndex("parent_outfit_category_id")),
                    cursor.getInt(cursor.getColumnIndex("sort_order")));
            final int parent = cursor.getInt(cursor.getColumnIndex("parent_outfit_category_id"));
            final List<OutfitCategory> children = categoriesByParent.get(parent);
            // The first child seen for a parent gets a synthetic all-outfits entry ahead of it,
            // with id -1, count 0 and a sort order one below that child's. Children arrive in
            // ascending sort_order, so that child has the parent's lowest value; if it is 5, the
            // entry gets 4 and sorts first.
            if (children.size() == 0) {
                children.add(new OutfitCategory(-1, getString(R.string.label_category_all_outfits), 0, -1, null, parent, category.sortOrder - 1));
            }
            children.add(category);
        }
        cursor.close();

        // add up each parent's outfit count and take its newest outfit
        for (final OutfitCategory parent : categories) {
            // For example, children with counts 0, 2 and 3 and newest outfit ids -1, 10 and 7 add
            // 5 to the parent's count and set its newest outfit to 10 with that child's icon; on a
            // tie, the earlier child's icon is kept.
            for (final OutfitCategory child : categoriesByParent.get(parent.id)) {
                parent.count += child.count;
                if (parent.latestOutfitId < child.latestOutfitId) {
                    parent.latestOutfitId = child.latestOutfitId;
                    parent.iconLocation = child.iconLocation;
                }
            }
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public interface OnCategorySelectedListener {
        /**
         * category is the synthetic all-outfits entry, with id -1, when the first row of a group
         * is tapped; parentCategory is the group's parent.
         */
        void onCategorySelected(OutfitCategory category, OutfitCategory parentCategory);
    }
}
