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
import com.aldevel.app.yourcloset.model.CollectionItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.CollectionItemAdapter;

/**
 * A fragment representing a list of Items.
 */
public final class CollectionItemListFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {
    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_COLLECTION_FILTER = "collection-filter";
    RecyclerView recyclerView;
    private CollectionItemAdapter adapter;
    private OnCollectionItemSelectedListener listener;
    private int columnCount = 3;
    /**
     * This is -1 until read from the arguments. It becomes the collection_id bound into the query.
     */
    private int collectionFilter = -1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CollectionItemListFragment() {
    }

    /**
     * collectionId is the collection whose items are listed. The column count passed is always 3.
     */
    public static CollectionItemListFragment newInstance(int collectionId) {
        CollectionItemListFragment fragment = new CollectionItemListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, 3);
        args.putInt(ARG_COLLECTION_FILTER, collectionId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_item_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // columnCount only picks list versus grid. The grid's width comes from the
            // column_count resource, not from columnCount.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, getResources().getInteger(R.integer.column_count)));
            }
            // This adapter keeps the cursor itself. onLoadFinished and onLoaderReset swap cursors on it instead
            // of replacing the adapter.
            adapter = new CollectionItemAdapter(getActivity(), listener);
            recyclerView.setAdapter(adapter);
        }
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnCollectionItemSelectedListener) {
            listener = (OnCollectionItemSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            collectionFilter = getArguments().getInt(ARG_COLLECTION_FILTER);
        }
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // adapter exists only when the inflated root was a RecyclerView.
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Does nothing until the adapter has been created in the view callback.
     */
    public void setMultiSelect(boolean value) {
        if (adapter != null) {
            // Leaving multi-select mode drops the current selection
            if (adapter.selectionMode && !value) {
                adapter.selectedIds.clear();
            }
            adapter.selectionMode = value;
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection;
        Uri uri;
        projection = new String[]{"_id", "item_id", "thumbnail_location", "collection_id", "background_color"};
        uri = ClosetContentProvider.collectionItemUri;
        // The collection id is bound as a string argument, and that collection's items come newest
        // first.
        return new android.support.v4.content.CursorLoader(getActivity(), uri, projection, "collection_id=?",
                new String[]{collectionFilter+""}, "_id desc");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnCollectionItemSelectedListener {
        void onCollectionItemSelected(CollectionItem item);
    }
}
