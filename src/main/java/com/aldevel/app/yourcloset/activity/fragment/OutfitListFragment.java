/*
 * Lists outfits in a grid, optionally narrowed by category, parent category or item as set through
 * newInstance. onCreate reads the filters from the arguments, and onCreateView builds the
 * RecyclerView and starts loader 0. onCreateLoader turns the filters into a provider query whose
 * cursor is swapped into the adapter. The host must implement OnOutfitSelectedListener, which the
 * adapter receives, and it can toggle multi-select through setMultiSelect.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.OutfitAdapter;

/**
 A fragment representing a list of outfits.
 <p/>
 Activities containing this fragment MUST implement the
 {@link OutfitListFragment.OnOutfitSelectedListener} interface.
 */
public final class OutfitListFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
    private OnOutfitSelectedListener listener;
    private OutfitAdapter adapter;

    /**
     * -1 means the filter is off; these defaults apply only when there are no arguments.
     */
    private int filterCategory = -1;
    private int filterParentCategory = -1;
    private int filterItem = -1;
    private int columnCount = 3;

    /**
     * Pass -1 for any filter to leave it off. The keys written here must match those read back in
     * onCreate(Bundle).
     */
    public static OutfitListFragment newInstance(int filterCategory, int filterParentCategory,
            int filterItem) {
        final OutfitListFragment fragment = new OutfitListFragment();
        final Bundle args = new Bundle();

        args.putInt("column-count", 3);
        args.putInt("activity-state", 0);
        args.putInt("filter-category", filterCategory);
        args.putInt("filter-parent-category", filterParentCategory);
        args.putInt("filter-item", filterItem);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                        final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_outfit_list, container, false);
        getLoaderManager().initLoader(0, null, this);

        // Set the adapter
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            final RecyclerView recyclerView = (RecyclerView) view;
            // Tells RecyclerView that content changes never change its own size, so it can skip
            // relaying out itself.
            recyclerView.setHasFixedSize(true);
            // columnCount only picks list versus grid; the grid's span comes from the column_count
            // integer resource, so it can differ by configuration.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(
                        new GridLayoutManager(context, getResources().getInteger(R.integer.column_count)));
            }
            // listener is set by onAttach, which runs before onCreateView.
            adapter = new OutfitAdapter(getActivity(), listener);
            recyclerView.setAdapter(adapter);

        }
        return view;
    }

    @Override
    public final void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof OnOutfitSelectedListener) {
            listener = (OnOutfitSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retained across configuration changes, so the filter and adapter fields survive while
        // the view is rebuilt.
        setRetainInstance(true);

        final Bundle args = getArguments();
        if (args != null) {
            columnCount = args.getInt("column-count");
            filterCategory = args.getInt("filter-category");
            filterParentCategory = args.getInt("filter-parent-category");
            filterItem = args.getInt("filter-item");
        }
    }

    @Override
    public final void onLoadFinished(final android.support.v4.content.Loader<Cursor> loader, final Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public final void onDetach() {
        super.onDetach();
        listener = null;
    }

    public final void setMultiSelect(final boolean multiSelect) {
        if (adapter != null) {
            // Leaving multi-select clears the selected ids, while entering it keeps any existing
            // ones; before onCreateView has built the adapter, the call does nothing.
            if (adapter.multiSelect && !multiSelect) {
                adapter.selectedIds.clear();
            }
            adapter.multiSelect = multiSelect;

            // tell the adapter's observers that the data changed
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        final String[] projection = {
                "_id",
                "title",
                "image_location",
                "thumbnail_location",
                "background_color" };

        Uri baseUri = ClosetContentProvider.outfitUri;
        String selection = null;
        String[] selArgs = null;

        // The category filter applies only when a parent filter is set: (4, 2, -1) selects
        // outfit_category_id 4, (-1, 2, -1) selects parent_outfit_category_id 2, and (4, -1, -1)
        // applies no filter.
        if (filterParentCategory != -1) {
            if (filterCategory != -1) {
                selection = "outfit_category_id=?";
                selArgs = new String[] {""+ filterCategory};
            } else {
                selection = "parent_outfit_category_id=?";
                selArgs = new String[] {""+ filterParentCategory};
            }
        }
        // An item filter overrides both category filters: the query moves to the outfits-for-item
        // URI, with the item id as the only selection argument and no selection clause.
        if (filterItem != -1) {
            baseUri = ClosetContentProvider.outfitsForItemUri;
            selArgs = new String[] {""+ filterItem};
            selection = null;
        }

        // Groups outfits by parent category order, then by category order, with the highest _id
        // first within a category.
        final String order = "parent_category_order asc, category_order asc, _id desc";

        return new android.support.v4.content.CursorLoader(getActivity(), baseUri, projection, selection, selArgs, order);
    }

    public interface OnOutfitSelectedListener {
        void onOutfitSelected(Outfit outfit);
    }
}
