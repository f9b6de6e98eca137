package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.image.DisplayUtils;
import com.aldevel.app.yourcloset.model.CalendarItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.MonthGridAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Activities containing this fragment MUST implement {@link CalendarFragmentListener}
 * interface.
 */
public final class CalendarFragment extends Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    Point displaySize = new Point();
    View rootView;
    MonthGridAdapter adapter;

    // calendar views
    Calendar calendar;
    TextView monthLabel;

    // fragment listener
    private CalendarFragmentListener listener;

    /**
     * The state is stored in the bundle under "activity-state" and read back in onCreate(Bundle).
     */
    public static CalendarFragment newInstance(int activityState) {
        CalendarFragment fragment = new CalendarFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("activity-state", activityState); // send state
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // This is the full display height; the action bar and the fixed bars are taken off below.
        getActivity().getWindowManager().getDefaultDisplay().getSize(displaySize);

        // Each day cell gets the height left after the action bar, 120dp and 56dp, split over six
        // week rows. For example, with a 1920 px display, a 168 px bar and dpToPx giving 360 and
        // 168, the height is (1920 - 168 - 360 - 168) / 6 = 204 px.
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        // If the theme has no action bar size, actionBarHeight stays 0 and the cells grow to fill
        // the space.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
        }

        // the screen height left for the six week rows
        int dayHeight = (displaySize.y - actionBarHeight - DisplayUtils.dpToPx(120) - DisplayUtils.dpToPx(56)) / 6;

        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_calendar, container, false);

        /**
         * layout components
         */
        GridView monthGrid = (GridView) rootView.findViewById(R.id.calendar);
        // Starts at the current month; the arrow buttons move it one month at a time.
        // A recreated view keeps the shown month, which the kept loader still holds.
        if (calendar == null) calendar = new GregorianCalendar();
        monthLabel = (TextView) rootView.findViewById(R.id.calendar_month_label);
        
        // instance adapter 
        adapter = new MonthGridAdapter(getActivity(), dayHeight, calendar, listener);

        // attach adapter 
        monthGrid.setAdapter(adapter);

        // on next month
        ((ImageButton) rootView.findViewById(R.id.next_month_button))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!getLoaderManager().hasRunningLoaders()) {
                            // calendar must be moved before restartLoader, because onCreateLoader reads
                            // calendar to build the month range.
                            calendar.add(Calendar.MONTH, 1);
                            getLoaderManager().restartLoader(0, null, CalendarFragment.this);
                        }
                    }
                });

        // on prev month
        ((ImageButton) rootView.findViewById(R.id.prev_month_button))
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!getLoaderManager().hasRunningLoaders()) {
                            calendar.add(Calendar.MONTH, -1);
                            getLoaderManager().restartLoader(0, null, CalendarFragment.this);
                        }
                    }
                });

        // init loader
        getLoaderManager().initLoader(0, null, this);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Any context that does not implement CalendarFragmentListener is rejected with a
        // RuntimeException.
        if (context instanceof CalendarFragmentListener) {
            listener = (CalendarFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        if (getArguments() != null) {
            int activityState = getArguments().getInt("activity-state");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface CalendarFragmentListener {
        void onDaySelected(int calendarDate);
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // query the calendar items of the shown month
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

        // get just month dates
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);

        // Dates are encoded as year * 10000 + month * 100 + day, with Calendar's zero-based month.
        // For March 2024 (month 2) the range is 20240201 to 20240231. Stored calendar_date values
        // must use the same layout.
        String benchmarkDate = String.valueOf(year * 10000 + month * 100 + 1);
        // Day 31 is used for every month; shorter months simply have no dates near the top of the
        // range.
        String targetDate = String.valueOf(year * 10000 + month * 100 + 31);
        String[] selectionArgs = {benchmarkDate, targetDate};

        return new android.support.v4.content.CursorLoader(getActivity(), contentUri, projection,
                "calendar_date between ? AND ?",
                selectionArgs, "_id desc");
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // items fetched fom cursor
        CalendarItem calendarItem;
        // iterate over all fetched elements
        SparseArray<List<CalendarItem>> eventsByDay = new SparseArray<>(31);
        // Items are grouped by their date value. Within a day they keep the cursor order, which is
        // _id descending.
        // A redelivered cursor was read before, so reading starts over.
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            calendarItem = CalendarItem.getItemFromCursor(cursor);
            // group the items by their date
            List<CalendarItem> events = eventsByDay.get(calendarItem.date);
            if (events == null) {
                events = new ArrayList<>();
                eventsByDay.put(calendarItem.date, events);
            }
            events.add(calendarItem);
        }
        // update month label
        String month = calendar.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());
        int year = calendar.get(Calendar.YEAR);
        // Gives, for example, "March, 2024" in the default locale.
        monthLabel.setText(month + ", " + year);

        // add events to adapter
        adapter.itemsByDate = eventsByDay;
        adapter.notifyDataSetChanged();
        rootView.invalidate();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        // The adapter must cope with a null map here until the next load arrives.
        adapter.itemsByDate = null;
        adapter.notifyDataSetChanged();
    }
}
