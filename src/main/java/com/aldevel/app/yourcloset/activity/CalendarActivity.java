/*
 * Lets the user pick a calendar day for the outfits or items passed in the "content_type" and
 * "content_ids" extras. It then schedules on that day only the ids not already there for that
 * type. After writing, it posts a sticky CalendarUpdatedEvent, so subscribers that register later
 * still receive it, and closes. The calendar fragment reports the chosen day through
 * onDaySelected.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CalendarFragment;
import com.aldevel.app.yourcloset.event.CalendarUpdatedEvent;
import com.aldevel.app.yourcloset.model.CalendarItem;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class CalendarActivity extends AppCompatActivity implements CalendarFragment.CalendarFragmentListener {

    String contentType;
    int[] contentIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        contentType = intent.getStringExtra("content_type");
        contentIds = intent.getIntArrayExtra("content_ids");

        CalendarFragment calendarFragment = CalendarFragment.newInstance(0);
        getSupportFragmentManager().beginTransaction().replace(R.id.calendar_frame, calendarFragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        }

        return result;
    }

    @Override
    public final void onDaySelected(int date) {
        // Unless both extras are present, tapping a day does nothing and the screen stays open.
        if (contentType != null && contentIds != null) {
            List<Integer> newContentIds = new ArrayList<>();
            List<CalendarItem> contentsForCalendarDate = CalendarItem.getCalendarByDay(getContentResolver(), date);

            // Drops ids already scheduled on that day for the same content type. For example, ids
            // {3, 5, 8} with OUTFIT 5 already on the day leaves {3, 8}. Entries of the other type
            // never match.
            for (int contentId : contentIds) {
                boolean exists = false;
                for (CalendarItem item : contentsForCalendarDate) {
                    if (contentType.equals(item.contentType) && contentId == item.content_id) {
                        exists = true;
                    }
                }
                if (!exists) {
                    newContentIds.add(contentId);
                }
            }

            // This local array shadows the field and holds only the new ids. It can be empty.
            int[] contentIds = new int[newContentIds.size()];
            for (int i = 0; i < newContentIds.size(); i++) {
                contentIds[i] = newContentIds.get(i);
            }

            // A type other than OUTFIT or ITEM writes nothing, yet the event is still posted and
            // the activity still finishes.
            switch (contentType) {
                case "OUTFIT":
                    CalendarItem.addOutfitsToCalendar(getContentResolver(), contentIds, date);
                    break;
                case "ITEM":
                    CalendarItem.addItemsToCalendar(getContentResolver(), contentIds, date);
                    break;
            }

            EventBus.getDefault().postSticky(new CalendarUpdatedEvent());

            finish();
        }
    }
}
