/*
 * Shows everything scheduled on one calendar date and lets the user add outfits or items, remove
 * entries, or build an outfit from scheduled items. Additions go through child activities started
 * for a result. They are written in onActivityResult under request codes 1 (picked outfit), 2
 * (picked item) and 3 (newly created outfit). Removal and outfit creation share a select mode:
 * toggleSelectMode and onItemSelected keep the selectMode flag and the selectedItems set in step,
 * and the list fragment in content_frame is told to switch its selection display. Tapping an entry
 * outside select mode opens its details.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CalendarItemListFragment;
import com.aldevel.app.yourcloset.model.CalendarItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarItemActivity extends AppCompatActivity implements CalendarItemListFragment.CalendarItemListener {

    /**
     * True while taps choose entries instead of opening them. Only toggleSelectMode flips it.
     */
    boolean selectMode = false;
    /**
     * Entries currently chosen. Each also carries its own selected flag, and both are reset
     * together when select mode ends.
     */
    Set<CalendarItem> selectedItems = new HashSet<>();
    /**
     * Date from the "calendar_date" extra, or -1 when absent. It keys every calendar read and
     * write on this screen.
     */
    int calendarDate;
    String formattedDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_item);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        calendarDate = intent.getIntExtra("calendar_date", -1);
        formattedDate = CalendarItem.getFormattedDate(calendarDate);
        // The title keeps its default when the date cannot be formatted.
        if (formattedDate != null) {
            setTitle(formattedDate);
        }

        CalendarItemListFragment itemListFragment = CalendarItemListFragment.newInstance(calendarDate);
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        // Any back stack entries are popped before the list fragment replaces content_frame, so
        // the frame holds just this list.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fragmentManager.beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, itemListFragment).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_calendar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each recognised menu id sets this to true. Unknown ids return false without calling
        // super.
        boolean result = false;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            result = true;
        } else if (id == R.id.action_select) {
            toggleSelectMode();
            result = true;
        } else if (id == R.id.action_add_outfit_calendar) {
            // Request code 1 expects an "outfit_id" extra back, and code 2 below expects
            // "item_id". onActivityResult branches on these numbers.
            startActivityForResult(new Intent(this, OutfitsPullActivity.class), 1);
            result = true;
        } else if (id == R.id.action_add_item_calendar) {
            startActivityForResult(new Intent(this, ClosetActivity.class), 2);
            result = true;
        } else if (id == R.id.action_trash) {
            // Trash works in two steps. The first press enters select mode and asks the user to
            // pick entries. A later press with a selection asks for confirmation before deleting.
            if (!selectMode) {
                toggleSelectMode();
                Toast.makeText(this, R.string.toast_message_select_items_remove_calendar, Toast.LENGTH_LONG).show();
                result = true;
            } else if (selectedItems == null || selectedItems.size() == 0) {
                Toast.makeText(this, R.string.toast_message_calendar_no_item_selected, Toast.LENGTH_LONG).show();
                result = true;
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_title_calendar_remove)
                        .setMessage(getString(R.string.dialog_message_calendar_remove, selectedItems.size()))
                        .setPositiveButton(android.R.string.yes,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // The deleted count is compared with the set size before
                                        // toggleSelectMode runs, because leaving select mode
                                        // clears selectedItems. Reversing that order would compare
                                        // against 0. A mismatch shows the generic error toast.
                                        int deletedCount = CalendarItem.deleteCalendarItems(getContentResolver(), new ArrayList<>(selectedItems));

                                        if (deletedCount != selectedItems.size()) {
                                            Toast.makeText(getBaseContext(), R.string.toast_message_unknown_error, Toast.LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(getBaseContext(), getString(R.string.toast_message_calendar_item_removed_confirm, selectedItems.size()), Toast.LENGTH_SHORT).show();
                                        }

                                        // Ends select mode after either toast, unmarking and
                                        // clearing the chosen entries.
                                        toggleSelectMode();
                                    }
                                })
                        .setNegativeButton(android.R.string.no,
                                new DialogInterface.OnClickListener() {
                                    // Declining only closes the dialog and keeps both the
                                    // selection and select mode.
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                        .setCancelable(true).show();

                result = true;
            }
        } else if (id == R.id.action_create_today_outfit) {
            // As with trash, the first press enters select mode and a later press acts on the
            // selection.
            if (!selectMode) {
                toggleSelectMode();
                Toast.makeText(this, R.string.toast_message_select_item_for_outfit, Toast.LENGTH_LONG).show();

                result = true;
            } else if (selectedItems == null || selectedItems.size() == 0) {
                Toast.makeText(this, R.string.toast_message_not_selected_item_for_outfit, Toast.LENGTH_LONG).show();

                result = true;
            } else {
                // Only ITEM entries become outfit pieces and selected outfits are skipped, so a
                // selection made only of outfits passes an empty id array.
                List<CalendarItem> items = new ArrayList<>();
                for (CalendarItem contentItem : selectedItems) {
                    if ("ITEM".equals(contentItem.contentType)) {
                        items.add(contentItem);
                    }
                }

                Intent addLook = new Intent(this, AddEditLookActivity.class);
                int[] itemIds = new int[items.size()];
                for (int i = 0; i < items.size(); i++) {
                    itemIds[i] = items.get(i).content_id;
                }

                // The outfit editor opens in ADD mode with the chosen item ids. Request code 3
                // expects the new "outfit_id" back.
                addLook.putExtra("action", "ADD");
                addLook.putExtra("item_id_list", itemIds);
                startActivityForResult(addLook, 3);

                // Select mode ends only after the ids have been copied out of selectedItems, since
                // toggling clears the set.
                toggleSelectMode();

                result = true;
            }
        }

        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Shared by the outfit and item branches. The request 3 branch adds without any duplicate
        // check.
        boolean alreadyExists = false;
        // Results are written only on RESULT_OK, so a cancelled pick changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            int outfitId = data.getIntExtra("outfit_id", -1);

            List<CalendarItem> contentsForCalendarDate = CalendarItem.getCalendarByDay(getContentResolver(), calendarDate);
            // Stops at the first entry with the same type and id, and warns instead of scheduling
            // it a second time.
            for (CalendarItem contentItem : contentsForCalendarDate) {
                if ("OUTFIT".equals(contentItem.contentType) && contentItem.content_id == outfitId) {
                    alreadyExists = true;
                    Toast.makeText(this, R.string.toast_message_outfit_already_added_calendar, Toast.LENGTH_LONG).show();
                    break;
                }
            }
            if (!alreadyExists) {
                // -1 means the result carried no id, so nothing is written.
                if (outfitId != -1) {
                    CalendarItem.addOutfitsToCalendar(getContentResolver(), new int[]{outfitId}, calendarDate);
                }
            }
        } else if (requestCode == 2 && resultCode == RESULT_OK) {
            int itemId = data.getIntExtra("item_id", -1);

            List<CalendarItem> contentsForCalendarDate = CalendarItem.getCalendarByDay(getContentResolver(), calendarDate);
            for (CalendarItem contentItem : contentsForCalendarDate) {
                if ("ITEM".equals(contentItem.contentType) && contentItem.content_id == itemId) {
                    alreadyExists = true;
                    Toast.makeText(this, R.string.toast_message_item_already_added_calender, Toast.LENGTH_LONG).show();
                    break;
                }
            }
            if (!alreadyExists) {
                if (itemId != -1) {
                    CalendarItem.addItemsToCalendar(getContentResolver(), new int[]{itemId}, calendarDate);
                }
            }
        } else if (requestCode == 3 && resultCode == RESULT_OK) {
            int newOutfitId = data.getIntExtra("outfit_id", -1);
            if (newOutfitId != -1) {
                CalendarItem.addOutfitsToCalendar(getContentResolver(), new int[]{newOutfitId}, calendarDate);
            }
        }
    }

    public final void toggleSelectMode() {
        // Casts whatever fragment occupies content_frame, which onCreate filled with the list
        // fragment.
        CalendarItemListFragment itemListFragment = (CalendarItemListFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);

        if (selectMode) {
            // unselect all the items
            for (CalendarItem item : selectedItems) {
                item.unSelectItem();
            }
            selectedItems.clear();

            itemListFragment.setSelectionMode(false);
        } else {
            itemListFragment.setSelectionMode(true);
        }

        // The flag flips after the fragment has been updated, in either branch.
        selectMode = !selectMode;

        // Asks the platform to rebuild the options menu.
        invalidateOptionsMenu();
    }

    @Override
    public final void onItemSelected(CalendarItem contentItem) {
        if (selectMode) {
            // In select mode a tap toggles the entry: deselecting removes it from the set,
            // selecting adds it.
            if (contentItem.isSelected()) {
                contentItem.unSelectItem();
                if (selectedItems.contains(contentItem)) {
                    selectedItems.remove(contentItem);
                }
            } else {
                contentItem.selectItem();
                selectedItems.add(contentItem);
            }
        } else {
            contentItem.openItemDetails(this);
        }
    }

}
