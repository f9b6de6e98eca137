/*
 * Shows the calendar items saved for one date as a list or grid, read through a cursor loader over
 * the calendar content URI. newInstance puts the date into the arguments, onCreate reads it back,
 * and onCreateLoader queries the rows whose calendar_date equals it, highest _id first. The loaded
 * cursor goes to an ItemListAdapter, which is built with the listener taken in onAttach, so the
 * host must attach before the view is created. The host can call setSelectionMode to switch the
 * adapter's selection state.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.CalendarItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.ItemListAdapter;

/**
 * A fragment representing a list of Items.
 * Activities containing this fragment MUST implement the
 * {@link CalendarItemListener} interface.
 */
public final class CalendarItemListFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    // Customize parameters
    private int columnCount = 3;
    private int activityState = 0;
    /**
     * Stays -1 only when the fragment has no arguments; newInstance always sets it, and it becomes
     * the only query argument.
     */
    private int dateFilter = -1; // use to show items on date

    // fragment listener
    private CalendarItemListener listener;

    private ItemListAdapter adapter;

    /**
     * Column count and state are always 3 and 0 here, so only the date differs between instances
     * made this way.
     */
    public static CalendarItemListFragment newInstance(int dateFilter) {
        CalendarItemListFragment fragment = new CalendarItemListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("column-count", 3); // send column count
        // stuff to fragment
        bundle.putInt("activity-state", 0); // send state
        bundle.putInt("date-filter", dateFilter); // send date to show
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_calendar_item_list, container, false);

        // init loader
        getLoaderManager().initLoader(0, null, this);

        // The adapter is created only when the inflated root is a RecyclerView; otherwise adapter
        // stays null and setSelectionMode does nothing.
        if (view instanceof RecyclerView) {
            Context context = view.getContext();
            RecyclerView recyclerView = (RecyclerView) view;
            recyclerView.setHasFixedSize(true);
            // column-count only chooses list or grid; the grid's number of columns comes from the
            // column_count integer resource.
            if (columnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context,
                        getResources().getInteger(R.integer.column_count)));
            }

            adapter = new ItemListAdapter(getActivity(), listener);
            recyclerView.setAdapter(adapter);
        }
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement CalendarItemListener fails with a RuntimeException at
        // attach time, not later on the first item click.
        if (context instanceof CalendarItemListener) {
            listener = (CalendarItemListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            columnCount = getArguments().getInt("column-count");
            activityState = getArguments().getInt("activity-state");
            dateFilter = getArguments().getInt("date-filter");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * define callback to be called for List item select
     */
    public interface CalendarItemListener {
        void onItemSelected(CalendarItem clickedItem);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // query the calendar items of the filtered date
        String[] projection = {
                "_id",
                "content_id",
                "calendar_date",
                "image_location",
                "thumbnail_location",
                "background_color",
                "start_time",
                "end_time",
                "type"};
        Uri contentUri = ClosetContentProvider.calendarContentUri;
        // The date is passed as text through the ? placeholder, so -1 becomes "-1" and the value
        // is not joined into the SQL string.
        String[] whereArgs = {
                dateFilter + ""
        };
        return new android.support.v4.content.CursorLoader(getActivity(), contentUri, projection,
                "calendar_date = ?",
                whereArgs, "_id desc");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // Now that we have the cursor data,
        // swap the content or give the adapter
        adapter.swapCursor(cursor);
    }

    /**
     * Dropping the cursor here means the adapter no longer reads a cursor that the loader is about
     * to release.
     */
    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // remove the old cursor
        adapter.swapCursor(null);
    }

    /**
     * Turning the mode on, or setting the same value again, keeps selectedIds as they are. Each
     * call redraws all rows through notifyDataSetChanged, so every row shows the new mode.
     */
    public void setSelectionMode(boolean enabled) {
        if (adapter != null) {
            // leaving selection mode drops the current selection
            if (adapter.selectionMode && !enabled) {
                adapter.selectedIds.clear();
            }
            adapter.selectionMode = enabled;
            adapter.notifyDataSetChanged();
        }
    }
}
