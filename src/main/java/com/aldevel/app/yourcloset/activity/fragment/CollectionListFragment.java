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
import com.aldevel.app.yourcloset.model.Collection;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.CollectionAdapter;

import java.util.ArrayList;

/**
 * A fragment representing a list of collections.
 */
public final class CollectionListFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_COLUMN_COUNT = "column-count";
    RecyclerView recyclerView;
    private OnCollectionSelectedListener listener;
    private int columnCount = 1;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CollectionListFragment() {
    }

    /**
     * The column count passed is always 1, so the list uses a LinearLayoutManager.
     */
    public static CollectionListFragment newInstance() {
        CollectionListFragment fragment = new CollectionListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, 1);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_collection_list, container, false);

        // Set the adapter
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            recyclerView = (RecyclerView) view;
            // One column or fewer gives a vertical list. More gives a grid of that many columns.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, columnCount));
            }
            // The adapter starts with no data. onLoadFinished installs a fresh adapter once the
            // collection cursor arrives.
            recyclerView.setAdapter(new CollectionAdapter(getActivity(), null, listener));
        }
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnCollectionSelectedListener, or attaching throws.
        if (context instanceof OnCollectionSelectedListener) {
            listener = (OnCollectionSelectedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    /**
     * Reads the cursor from its first row to the end and builds a new adapter each time.
     * recyclerView is set only when the inflated root is a RecyclerView.
     */
    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        ArrayList<Collection> list = new ArrayList<>();
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            list.add(Collection.getCollectionFromCursor(cursor));
        }
        recyclerView.setAdapter(new CollectionAdapter(getActivity(), list, listener));
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // Drops the collection data by installing an adapter with no list.
        recyclerView.setAdapter(new CollectionAdapter(getActivity(), null, listener));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection;
        Uri uri;
        // Collections come newest first, by descending _id.
        projection = new String[]{"_id", "collection_name", "count"};
        uri = ClosetContentProvider.collectionUri;
        return new android.support.v4.content.CursorLoader(getActivity(), uri, projection, null, null,
                "_id desc");
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnCollectionSelectedListener {
        void onCollectionSelected(Collection collection, int position);
    }
}
