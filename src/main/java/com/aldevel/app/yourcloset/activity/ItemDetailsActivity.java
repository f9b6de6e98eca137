/*
 * Shows and edits one closet item: its notes, cost, worn and outfit counts, purchase date, colors,
 * five tag rows and a laundry switch. onCreate loads the item by the id in the intent and wires
 * every section. Note and cost edits are gated by AccessGuard and saved through ClosetItem. Tag
 * rows open ItemDetailSelectActivity with request codes 1 to 5 and the color row opens
 * EditItemColorActivity with code 6; onActivityResult then saves the returned tags or redraws the
 * colors. Between onStart and onStop the activity is registered on EventBus, and sticky events
 * refresh the worn count or reload the item. The fields item, detailView and itemId are shared by
 * onCreate, the result handler, the listeners and the subscribers.
 */
package com.aldevel.app.yourcloset.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CalendarView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.event.CalendarUpdatedEvent;
import com.aldevel.app.yourcloset.event.ItemCategoryModifiedEvent;
import com.aldevel.app.yourcloset.image.AccessGuard;
import com.aldevel.app.yourcloset.image.ClosetConstants;
import com.aldevel.app.yourcloset.image.DateFormatter;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.model.Tag;
import com.aldevel.app.yourcloset.model.TagItem;
import com.aldevel.app.yourcloset.query.ClosetItemQueries;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.filter.CostInputFilter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ItemDetailsActivity extends AppCompatActivity {

    /**
     * Null when the query fails, in which case the activity finishes. Listeners read this field
     * when clicked, so a reload from the category event is seen by later saves.
     */
    ClosetItem item;
    /**
     * The R.id.item_notes container, used as the root for finding nearly every row; it stays null
     * if onCreate finishes early.
     */
    View detailView;
    /**
     * Taken from the "item_id" extra, which reads as 0 when absent; the worn-count queries and the
     * item reload use it.
     */
    int itemId;

    /**
     * Converts the picker's "tags" result into a list, then saves and displays it through
     * saveTags.
     */
    private List<Tag> handleTagResult(final Intent data, final String tagType, final String itemUuid, final int detailTextId, final View notesView) {
        final List<Tag> cTags = Tag.toArrayList(data.getParcelableArrayExtra("tags"));
        saveTags(cTags, tagType, itemUuid, detailTextId, notesView);
        return cTags;
    }

    /**
     * Shows the item's current tags of one type and makes the row open the picker. The click
     * re-reads the tags, so the picker opens with what is saved at that moment, including changes
     * from earlier results or the laundry switch. The returned list is the one read at bind time.
     */
    private List<Tag> bindTagRow(final String tagType, final int detailViewId, final int detailTextId, final String itemUuid, final View notesView, final int resultCode, final boolean canAdd) {
        final List<Tag> itemTags = TagItem.getItemTags(getContentResolver(), itemUuid, tagType, "ITEM");
        final TextView tagValue = (TextView) findViewById(detailTextId);
        tagValue.setText(Tag.toDisplayString(itemTags));

        notesView.findViewById(detailViewId).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(final View sView) {
                final List<Tag> itemTags = TagItem.getItemTags(ItemDetailsActivity.this.getContentResolver(), itemUuid, tagType, "ITEM");
                final Intent intent = new Intent(ItemDetailsActivity.this.getBaseContext(), ItemDetailSelectActivity.class);
                intent.putExtra("detail_type", tagType);
                intent.putExtra("selected_tags", Tag.toArray(itemTags));
                intent.putExtra("allow_new_tags", canAdd);
                // The resultCode parameter is used as the request code; onActivityResult maps it
                // back to a tag type and label, so a new row needs a matching branch there.
                startActivityForResult(intent, resultCode);
            }
        });

        return itemTags;
    }

    /**
     * Updates the label when it exists under notesView, then stores the tags for this item and
     * type through TagItem.saveItemTags.
     */
    private List<Tag> saveTags(final List<Tag> tags, final String tagType, final String itemUuid, final int detailTextId, final View notesView) {
        final TextView tagValue = (TextView) notesView.findViewById(detailTextId);
        if (tagValue != null) {
            tagValue.setText(Tag.toDisplayString(tags));
        }

        TagItem.saveItemTags(getContentResolver(), itemUuid, tags, tagType, "ITEM");
        return tags;
    }

    /**
     * Clears any previous swatches, then inflates one swatch per color int with that color as its
     * background; an empty array leaves the list empty.
     */
    private void showColors(int[] colors) {
        LinearLayout mColorListLayout = (LinearLayout) detailView.findViewById(R.id.item_detail_color_list);

        mColorListLayout.removeAllViews();

        for (int color : colors) {
            // Inflated without attaching, so the parent's layout params apply, then added
            // explicitly below.
            View colorPreviewItem = LayoutInflater.from(this).inflate(R.layout.color_preview_item, mColorListLayout, false);
            colorPreviewItem.setBackgroundColor(color);

            mColorListLayout.addView(colorPreviewItem);

        }
    }

    /**
     * Reads worn_count from the first stats row whose _id matches; it returns 0 when the cursor is
     * null or empty, and closes the cursor in both cases.
     */
    private int getWornCount(int itemId) {
        int wornCount = 0;
        Cursor wornCursor = getContentResolver().query(ClosetContentProvider.itemStatsDetailUri,
                new String[]{"worn_count"}, "_id = ?", new String[]{String.valueOf(itemId)}, null);

        if (wornCursor != null && wornCursor.moveToNext()) {
            wornCount = wornCursor.getInt(wornCursor.getColumnIndex("worn_count"));
        }
        if (wornCursor != null) {
            wornCursor.close();
        }

        return wornCount;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

        // Codes 1 to 5 match the tag rows bound in onCreate and 6 is the color editor. Only
        // RESULT_OK counts, so a cancelled picker changes nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // Results arrive only from rows bound after onCreate loaded the item, so this.item is
            // set here.
            handleTagResult(data, "item_detail_fabric", this.item.uuid, R.id.item_fabric_value, this.detailView);
        }
        if (requestCode == 2 && resultCode == RESULT_OK) {
            handleTagResult(data, "item_detail_size", this.item.uuid, R.id.item_size_value, this.detailView);
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            handleTagResult(data, "item_detail_season", this.item.uuid, R.id.item_season_value, this.detailView);
        }
        if (requestCode == 4 && resultCode == RESULT_OK) {
            handleTagResult(data, "item_detail_brand", this.item.uuid, R.id.item_brand_value, this.detailView);
        }
        if (requestCode == 5 && resultCode == RESULT_OK) {
            handleTagResult(data, "item_detail_status", this.item.uuid, R.id.item_status_value, this.detailView);
        }
        if (requestCode == 6 && resultCode == RESULT_OK) {
            // showColors loops over the array, so the color editor's result must carry
            // "item_colors".
            showColors(data.getIntArrayExtra("item_colors"));
        }
    }

    /**
     * Sticky subscriber: refreshes the worn count and removes the consumed sticky event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onCalendarUpdatedEvent(final CalendarUpdatedEvent msg) {
        // Sticky delivery can come right after register in onStart, while detailView is null if
        // onCreate finished early; the count is shown as, for example, "3 times".
        if (this.detailView != null) {
            ((TextView) this.detailView.findViewById(R.id.item_worn_count)).setText(getWornCount(this.itemId) + " times");
        }

        if (msg != null) {
            // Removing the event stops it from being delivered again at the next registration in
            // onStart.
            EventBus.getDefault().removeStickyEvent(msg);
        }
    }

    /**
     * Sticky subscriber: reloads the item after its category was modified.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onItemCategoryModifiedEvent(final ItemCategoryModifiedEvent msg) {
        // Only the item field is refreshed; later clicks and saves use the reloaded object. The
        // event is not removed, so it is delivered again at each registration while it stays
        // posted.
        if (msg != null) {
            this.item = ClosetItem.getItemById(getContentResolver(), this.itemId);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Bundle bundle = getIntent().getExtras();
        // The caller must put the item id under "item_id".
        this.itemId = bundle.getInt("item_id");
        this.item = ClosetItemQueries.queryItem(getContentResolver(), this.itemId);

        // finish does not end onCreate, so all wiring lives in the else branch to avoid touching a
        // null item.
        if (this.item == null) {
            Toast.makeText(getBaseContext(), R.string.toast_message_unknown_error, Toast.LENGTH_SHORT).show();
            finish();
        } else {

            /* Notes Block */
            this.detailView = findViewById(R.id.item_notes);
            final ImageButton editNotesButton = (ImageButton) this.detailView.findViewById(R.id.edit_item_notes);
            final ImageButton saveNotesButton = (ImageButton) this.detailView.findViewById(R.id.save_item_notes);
            final EditText notesText = (EditText) this.detailView.findViewById(R.id.item_notes_text);

            // Editing is allowed only when AccessGuard.requireAccess returns true; it enables the
            // field and swaps the edit button for the save button.
            editNotesButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void onClick(final View sView) {
                    if (AccessGuard.requireAccess(getBaseContext())) {
                        notesText.setEnabled(true);
                        if (notesText.requestFocus()) {
                            final InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            // The keyboard is requested only if the field actually took focus.
                            mInputMethodManager.showSoftInput(notesText, InputMethodManager.SHOW_IMPLICIT);
                        }
                        editNotesButton.setVisibility(View.GONE);
                        saveNotesButton.setVisibility(View.VISIBLE);
                    }
                }
            });


            saveNotesButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void onClick(final View sView) {

                    if (AccessGuard.requireAccess(getBaseContext())) {
                        // Copies the text into the item, locks the field, saves the notes and
                        // restores the edit button.
                        item.notes = notesText.getText().toString();
                        notesText.setEnabled(false);
                        ClosetItem.saveItemNotes(getBaseContext(), item);
                        editNotesButton.setVisibility(View.VISIBLE);
                        saveNotesButton.setVisibility(View.GONE);
                    }
                }
            });

            notesText.setText(item.notes);

            /* Cost Row */
            final ImageButton editCostButton = (ImageButton) this.detailView.findViewById(R.id.edit_item_cost);
            final ImageButton saveCostButton = (ImageButton) this.detailView.findViewById(R.id.save_item_cost);
            final EditText costText = (EditText) this.detailView.findViewById(R.id.item_cost_value);
            // CostInputFilter limits what can be typed into the cost field.
            costText.setFilters(new InputFilter[]{new CostInputFilter()});

            editCostButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void onClick(final View vw) {
                    if (AccessGuard.requireAccess(getBaseContext())) {
                        costText.setEnabled(true);
                        if (costText.requestFocus()) {
                            final InputMethodManager mInputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                            mInputMethodManager.showSoftInput(costText, InputMethodManager.SHOW_IMPLICIT);
                        }
                        editCostButton.setVisibility(View.GONE);
                        saveCostButton.setVisibility(View.VISIBLE);
                    }
                }
            });
            saveCostButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void onClick(final View vw) {
                    if (AccessGuard.requireAccess(getBaseContext())) {
                        try {
                            // Empty or unparsable text saves a cost of 0.0; for example, "" gives
                            // 0.0 and "12.5" gives 12.5.
                            item.cost = Float.parseFloat(costText.getText().toString());
                        } catch (final NumberFormatException mE) {
                            item.cost = 0.0f;
                        }
                        costText.setEnabled(false);
                        ClosetItem.saveItemCost(getBaseContext(), item);
                        editCostButton.setVisibility(View.VISIBLE);
                        saveCostButton.setVisibility(View.GONE);
                    }
                }
            });
            // String concatenation of the float shows 12.5f as "12.5" and zero as "0.0".
            costText.setText("" + this.item.cost);

            TextView wornCount = (TextView) this.detailView.findViewById(R.id.item_worn_count);
            final TextView outfitsCountView = (TextView) this.detailView.findViewById(R.id.item_outfits_count);
            ImageButton showOutfitsButton = (ImageButton) this.detailView.findViewById(R.id.show_item_outfits);
            View outfitsSection = this.detailView.findViewById(R.id.item_outfits);

            // The button and the whole outfits section both open OutfitsActivity for this item's
            // id.
            showOutfitsButton.setOnClickListener(new View.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void onClick(final View sView) {
                    Intent intent = new Intent(getBaseContext(), OutfitsActivity.class);
                    intent.putExtra("item_id", item.id);
                    startActivity(intent);
                }
            });
            outfitsSection.setOnClickListener(new View.OnClickListener() {
                /**
                 * {@inheritDoc}
                 */
                @Override
                public final void onClick(final View sView) {
                    Intent intent = new Intent(getBaseContext(), OutfitsActivity.class);
                    intent.putExtra("item_id", item.id);
                    startActivity(intent);
                }
            });


            /* Relationship Stats Block */
            int outfitsCount = 0;
            // The selection is null and the item id is passed only as a selection argument; the
            // count is the number of rows returned, or 0 when the cursor is null.
            Cursor countCursor = getContentResolver().query(ClosetContentProvider.outfitsForItemUri, new String[]{"_id"}, null, new String[]{String.valueOf(this.itemId)}, null);

            if (countCursor != null) {
                outfitsCount = countCursor.getCount();
                countCursor.close();
            }

            outfitsCountView.setText(String.valueOf(outfitsCount));
            // Initial worn count; the calendar event refreshes it later through the same query.
            wornCount.setText(getWornCount(this.itemId) + " times");


            /* Purchase Date Block */
            final View dateSection = this.detailView.findViewById(R.id.item_date);
            final TextView dateValueView = (TextView) this.detailView.findViewById(R.id.item_date_value);
            // A purchase date of 0 or less is shown as blank; stored dates are yyyyMMdd ints.
            dateValueView.setText(this.item.purchaseDate > 0 ? DateFormatter.formatCompactDate(this.item.purchaseDate) : "");

            dateSection.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    // A new calendar is built on each tap, so it does not keep an earlier
                    // selection.
                    CalendarView calendarView = new CalendarView(view.getContext());
                    calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                        @Override
                        public final void onSelectedDayChange(final CalendarView sCalendarView, final int year, final int month, final int dayOfMonth) {
                            // Encoded as yyyyMMdd
                            int date = (year * 10000) + ((month + 1) * 100) + dayOfMonth;
                            // Every day tap saves at once, before Done is pressed. For example,
                            // year Y, month index 2 and day 5 give Y*10000 + 300 + 5.
                            dateValueView.setText(DateFormatter.formatCompactDate(date));
                            ClosetItem.updateItemDate(getBaseContext(), item, date);
                        }
                    });

                    // Done has no listener and only closes the dialog, because the date is already
                    // saved.
                    new AlertDialog.Builder(view.getContext()).setView(calendarView).setPositiveButton("Done", null).create().show();
                }
            });

            /* Colors */
            RelativeLayout mColorDetail = (RelativeLayout) this.detailView.findViewById(R.id.item_detail_color);

            // An item without colors shows no swatches until the color editor returns some.
            if (item.colors != null) {
                showColors(item.colors);
            }

            mColorDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(final View view) {
                    if (item != null) {
                        Intent intent = new Intent(getBaseContext(), EditItemColorActivity.class);
                        intent.putExtra("image_location", item.imageLocation);
                        intent.putExtra("item_id", item.id);
                        // Request code 6 is handled in onActivityResult by redrawing the swatches
                        // from the result.
                        startActivityForResult(intent, 6);
                    }
                }
            });
            /* Tags Block */
            bindTagRow("item_detail_fabric",R.id.item_fabric, R.id.item_fabric_value, this.item.uuid, this.detailView, 1, true);
            bindTagRow("item_detail_size",R.id.item_size, R.id.item_size_value, this.item.uuid, this.detailView, 2, true);
            bindTagRow("item_detail_season", R.id.item_season, R.id.item_season_value, this.item.uuid, this.detailView, 3, false);
            bindTagRow("item_detail_brand",R.id.item_brand, R.id.item_brand_value, this.item.uuid, this.detailView, 4, true);
            bindTagRow("item_detail_status",R.id.item_status, R.id.item_status_value, this.item.uuid, this.detailView, 5, false);

            final Switch laundrySwitch = (Switch) this.detailView.findViewById(R.id.item_laundry_switch);
            // The switch starts checked when any of the item's status tags has the uuid that
            // STATUS_IDS holds for "Laundry". It is set before the listener is attached, so the
            // initial state triggers no save.
            final List<Tag> itemStats = TagItem.getItemTags(getContentResolver(), this.item.uuid, "item_detail_status", "ITEM");
            for (Tag t : itemStats) {
                if (t.uuid.equals(ClosetConstants.STATUS_IDS.get("Laundry"))) {
                    laundrySwitch.setChecked(true);
                }
            }

            laundrySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public final void onCheckedChanged(final CompoundButton sCompoundButton, final boolean isChecked) {
                    // Checked maps to "Laundry" and unchecked to "Available"; if STATUS_IDS has no
                    // id for that name, nothing is saved.
                    String statusToUse = isChecked ? "Laundry" : "Available";
                    String id = ClosetConstants.STATUS_IDS.get(statusToUse);

                    if (id != null) {
                        // Loads the tag row with that uuid and passes the result to saveTags as
                        // the item's status tags, which also updates the status label.
                        Cursor tagCursor = getBaseContext().getContentResolver().query(ClosetContentProvider.tagUri,
                                Tag.PROJECTION,
                                "uuid=?",
                                new String[]{id},
                                null);

                        List<Tag> newTags = Tag.MAPPER(tagCursor);
                        saveTags(newTags, "item_detail_status", item.uuid, R.id.item_status_value, detailView);
                    }
                }
            });

            // The keyboard stays hidden on entry; the edit buttons request it explicitly.
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up acts like back.
            onBackPressed();
            return true;
        }
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Subscribers are active only while the activity is started; sticky events posted while it
        // was stopped are delivered on registration.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering in onStop pairs with the register in onStart, so each start registers
        // exactly once.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
