/*
 * Shows closet items with usage statistics in a grid, filtered and ordered by a numeric stats mode
 * passed through the arguments. onCreate reads the mode, and onCreateView builds the RecyclerView
 * and adapter and starts loader 0. onCreateLoader turns the mode into a query on the item stats
 * URI, and the finished cursor is swapped into the adapter. The hosting context must implement
 * OnItemSelectedListener; onAttach stores it before the view exists, so the adapter receives it.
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
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.ItemStatsAdapter;

public final class ItemStatsFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
    private OnItemSelectedListener listener;
    ItemStatsAdapter adapter;
    RecyclerView recyclerView;

    /**
     * These defaults apply only when the fragment has no arguments; newInstance always supplies
     * both values.
     */
    private int columnCount = 3;
    private int statsMode = 0;

    public static ItemStatsFragment newInstance(int statsMode) {
        final ItemStatsFragment fragment = new ItemStatsFragment();
        final Bundle args = new Bundle();

        // The column count is always 3 whatever the caller wants. It is read back under the same
        // key in onCreate(Bundle).
        args.putInt("column-count", 3);
        args.putInt("stats-mode", statsMode);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                        final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_item_stats_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            final Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // With the column count of 3 from newInstance this takes the grid branch; a count of 1
            // or less gives a single-column list.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }

            // listener is already set here because onAttach runs before onCreateView.
            adapter = new ItemStatsAdapter(getActivity(), listener, statsMode);
            recyclerView.setAdapter(adapter);
        }

        // hand this fragment's loader callbacks to the loader manager
        getLoaderManager().initLoader(0, null, this);

        return view;
    }

    @Override public final void onAttach(final Context context) {
        super.onAttach(context);

        // A host without the listener interface fails at attach time with a RuntimeException,
        // rather than later on a click.
        if (context instanceof OnItemSelectedListener) {
            listener = (OnItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Bundle args = getArguments();
        if (args != null) {
            columnCount = args.getInt("column-count");
            statsMode = args.getInt("stats-mode");
        }
    }

    @Override
    public final void onLoadFinished(final android.support.v4.content.Loader<Cursor> loader, final Cursor cursor) {
        // onLoaderReset passes null instead, so the adapter stops using the previous cursor once
        // the loader's data is no longer available.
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

    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // These columns are requested from the item stats URI; the modes change only the
        // selection, order and limit, never this list.
        final String[] projection = {"_id",
                "caption",
                "image_location",
                "thumbnail_location",
                "primary_color",
                "background_color",
                "cost_decimal",
                "worn_count",
                "outfit_count",
                "cost_per_wear"
        };

        Uri baseUri = ClosetContentProvider.itemStatsDetailUri;
        String selection = null;
        String order = null;

        // Modes without a case, such as 1 and 2, keep a null selection and order and no limit, so
        // the query has no filter, no sort and no row cap.
        switch(statsMode) {
            case 0:
                // items in no outfit
                selection = "outfit_count = 0";
                order = "_id desc";
                break;
            case 3:
                // lowest cost per wear
                selection = "worn_count > 0";
                order = "cost_per_wear asc";
                // CursorLoader has no limit argument, so the limit travels as a query parameter on
                // the URI; each of modes 3 to 6 asks for at most 25 rows this way.
                baseUri = baseUri.buildUpon().appendQueryParameter("limit", "25").build();
                break;
            case 4:
                // highest cost per wear
                selection = "worn_count > 0";
                order = "cost_per_wear desc";
                baseUri = baseUri.buildUpon().appendQueryParameter("limit", "25").build();
                break;
            case 5:
                // most worn
                selection = "worn_count > 0";
                order = "worn_count desc";
                baseUri = baseUri.buildUpon().appendQueryParameter("limit", "25").build();
                break;
            case 6:
                // least worn
                order = "worn_count asc";
                baseUri = baseUri.buildUpon().appendQueryParameter("limit", "25").build();
                break;
        }

        return new android.support.v4.content.CursorLoader(getActivity(), baseUri, projection, selection, null, order);
    }

    public interface OnItemSelectedListener {
        void onItemSelected(ClosetItem item);
    }
}
