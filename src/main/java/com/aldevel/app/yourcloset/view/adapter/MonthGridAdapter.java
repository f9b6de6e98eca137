/*
 * BaseAdapter for a month grid of 42 cells, six rows of seven. Each getView moves the shared
 * Calendar to day 1 of its month, reads the first weekday and the month length, and maps the
 * cell's position to a day number or a blank. Day cells show the first CalendarItem filed for that
 * date in itemsByDate, plus a "+n" badge for the rest. Clicking a day sends a numeric date key to
 * the CalendarFragmentListener. Until itemsByDate is set, every cell renders blank and
 * unclickable.
 */
package com.aldevel.app.yourcloset.view.adapter;

import android.content.Context;
import android.graphics.Color;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CalendarFragment.CalendarFragmentListener;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.CalendarItem;

import java.util.Calendar;
import java.util.List;

public final class MonthGridAdapter extends BaseAdapter {


    private Context context;
    /**
     * Keyed by year*10000 + month*100 + day, where month is Calendar.MONTH, counted from 0 for
     * January. For example, month index 2 and day 5 give year*10000 + 205.
     */
    public SparseArray<List<CalendarItem>> itemsByDate;
    int cellHeight;
    private int daysInMonth;
    private int firstWeekday;
    private CalendarFragmentListener listener;
    private Calendar calendar;

    public MonthGridAdapter(Context c, int cellHeight, Calendar calendar, CalendarFragmentListener listener) {
        this.context = c;
        this.cellHeight = cellHeight;
        this.calendar = calendar;
        this.listener = listener;
    }

    public int getCount() {
        // 42 cells cover any month. The worst case starts in the last column (firstWeekday 7) and
        // has 31 days, so its last day sits at index 6 + 30 = 36.
        return 7 * 6;
    }

    /**
     * No item objects are exposed; each cell is built from its position alone.
     */
    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View cellView, ViewGroup parent) {
        // New cells get full width and the fixed cellHeight; reused cells keep the height they
        // already have.
        if (cellView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            cellView = inflater.inflate(R.layout.view_calendar_cell, parent, false);
            cellView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, cellHeight));
        }

        ImageView imageView = (ImageView)cellView.findViewById(R.id.calendar_day_preview_image);

        TextView dayOfMonth = (TextView)cellView.findViewById(R.id.calendar_day_label);
        TextView count = (TextView)cellView.findViewById(R.id.additional_item_count);

        View countArea = cellView.findViewById(R.id.item_count_area);
        View dayOfMonthArea = cellView.findViewById(R.id.date_label_area);

        // get first day of month and the number of days
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        // DAY_OF_WEEK runs from 1 (Sunday) to 7, so column 0 of the grid is always Sunday.
        firstWeekday = calendar.get(Calendar.DAY_OF_WEEK);
        daysInMonth = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // get day of month
        int day = -1;
        // if this is one of the empty spaces before the first or after the last day of the month
        if (position < firstWeekday - 1 || position > daysInMonth + firstWeekday - 2) {
            day = -1;

            // else, this is an actual day, so calculate it
        } else {
            day = position - firstWeekday + 2;
        }

        // A null map makes even real days render as blanks with no click listener.
        if (day > 0 && itemsByDate != null) {
            dayOfMonthArea.setVisibility(View.VISIBLE);
            dayOfMonth.setText(String.valueOf(day));

            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            // Each bind creates a new listener holding this cell's day, replacing any listener
            // from the view's previous use.
            cellView.setOnClickListener(new DayClickListener(day));
            List<CalendarItem> items = itemsByDate.get(month * 100 + year * 10000 + day);
            if (items != null && items.size() > 0) {
                // Only the first item's thumbnail and background are shown. For example, three
                // items show the first one and "+2".
                imageView.setImageURI(ImageUtils.getExternalFileUri(context, items.get(0).thumbnailLocation));
                imageView.setBackgroundColor(items.get(0).backgroundColor);
                if (items.size() > 1) {
                    count.setText("+" + (items.size() - 1));
                    countArea.setVisibility(View.VISIBLE);
                } else {
                    countArea.setVisibility(View.GONE);
                }
            } else {
                // The image and background are cleared because a reused cell may still show
                // another day's picture.
                imageView.setImageDrawable(null);
                imageView.setBackgroundColor(Color.TRANSPARENT);
                countArea.setVisibility(View.GONE);
            }
        } else {
            dayOfMonth.setText("");
            dayOfMonthArea.setVisibility(View.GONE);
            imageView.setImageDrawable(null);
            imageView.setBackgroundColor(Color.TRANSPARENT);
            countArea.setVisibility(View.GONE);
            // Blank cells drop their listener, so a reused day cell stops reporting clicks.
            cellView.setOnClickListener(null);
        }

        return cellView;
    }

    /**
     * Click listener for one day cell; it reads the month and year from the shared calendar when
     * clicked.
     */
    public final class DayClickListener implements View.OnClickListener {
        int day;
        public DayClickListener(int day) {
         this.day = day;
        }

        @Override
        public void onClick(View v) {
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);
            // Uses the same key formula as itemsByDate, so the listener receives a key that can be
            // looked up there directly.
            listener.onDaySelected(year * 10000 + month * 100 + day);
        }
    }
}
