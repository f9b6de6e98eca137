/*
 * Lets the user choose tags of one detail type, such as fabric or size, from the stored tags,
 * optionally add a new one, and return the choice to the caller. onCreate reads the detail type,
 * an allow-adding flag and the preselected tags from the intent, then queries the tag provider for
 * that type. It passes all tags and the selected list to TagSelectAdapter. The apply menu item
 * reads that same selected list back. A long press on a tag offers to delete it from storage and
 * from both lists.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Tag;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.TagSelectAdapter;
import com.aldevel.app.yourcloset.view.decoration.ListItemDecoration;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ItemDetailSelectActivity extends AppCompatActivity implements TagSelectAdapter.TagSelectListener {

    /**
     * The tag_type value from the intent; it selects the title, the sort order, the query filter
     * and the type given to new tags.
     */
    String detailType;
    List<Tag> allTags;
    /**
     * Wrapped in a synchronized list and shared with the adapter; apply and delete both act on
     * this instance.
     */
    List<Tag> selectedTags;
    EditText addValueField;
    RecyclerView.Adapter adapter;

    /**
     * Maps each detail type key to its screen title; a type that is not in the map gives a null
     * title.
     */
    public final Map<String, String> detailTitles = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_detail_select);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        detailTitles.put("item_detail_fabric", getString(R.string.activity_title_fabric));
        detailTitles.put("item_detail_size", getString(R.string.activity_title_size));
        detailTitles.put("item_detail_season", getString(R.string.activity_title_season));
        detailTitles.put("item_detail_brand", getString(R.string.activity_title_brand));
        detailTitles.put("item_detail_status", getString(R.string.activity_title_status));

        Intent fromIntent = getIntent();
        this.detailType = fromIntent.getStringExtra("detail_type");
        boolean allowAdding = fromIntent.getBooleanExtra("allow_new_tags", false);
        // Preselected tags come in as a Parcelable array extra and are converted to a list.
        this.selectedTags = Collections.synchronizedList(Tag.toArrayList(fromIntent.getParcelableArrayExtra("selected_tags")));

        setTitle(detailTitles.get(this.detailType));

        String sortBy;
        // Brands are listed alphabetically by text; every other type is ordered by row id.
        if ("item_detail_brand".equals(this.detailType)) {
            sortBy = "tag_text asc";
        } else {
            sortBy = "_id asc";
        }

        // Only tags whose tag_type equals the detail type are loaded.
        Cursor tagCursor = getContentResolver().query(ClosetContentProvider.tagUri,
                Tag.PROJECTION,
                "tag_type=?",
                new String[]{this.detailType},
                sortBy);

        this.allTags = Tag.MAPPER(tagCursor);

        this.addValueField = (EditText) findViewById(R.id.item_detail_add_value);
        View addValueBlock = findViewById(R.id.item_detail_header);
        // Without permission to add, the header that holds the add field is hidden, so no new
        // value can be typed.
        if (!allowAdding) {
            addValueBlock.setVisibility(View.GONE);
        }

        RecyclerView detailItems = (RecyclerView) findViewById(R.id.item_detail_select_values);
        detailItems.addItemDecoration(new ListItemDecoration(this));
        this.adapter = new TagSelectAdapter(this, this.allTags, this, this.selectedTags, allowAdding);
        detailItems.setAdapter(this.adapter);

        // The soft keyboard is not shown when the screen opens, even though the add field exists.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item_detail_select, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up acts like back and finishes without setting a result, so the caller receives
            // RESULT_CANCELED.
            onBackPressed();
            return true;
        }
        if (id == R.id.action_item_detail_select_apply) {
            String enteredValue = this.addValueField.getText().toString();
            // Any non-empty text counts, including spaces only. For example, "Wool" becomes a tag
            // with a random UUID and the current detail type, is inserted through the provider,
            // and is appended to the selection.
            if (enteredValue != null && enteredValue.length() > 0) {
                Tag newTag = new Tag(UUID.randomUUID().toString(), enteredValue, this.detailType);
                getContentResolver().insert(ClosetContentProvider.tagUri, Tag.CONTENT(newTag));
                this.selectedTags.add(newTag);
            }

            // The selection is copied into a Tag array because the result extra holds a Parcelable
            // array.
            Tag[] sTags = new Tag[this.selectedTags.size()];
            this.selectedTags.toArray(sTags);

            final Intent intent = new Intent();
            intent.putExtra("tags", sTags);
            // RESULT_OK is the only result the details screen acts on.
            setResult(RESULT_OK, intent);
            finish();
        }

        return false;
    }

    @Override
    public final void onTagLongPressed(final Tag tag) {
        // The title and message are built from the tag's name; Cancel and tapping outside the
        // dialog both leave everything unchanged.
        new AlertDialog.Builder(this).setTitle(getString(R.string.dialog_title_delete_tag, tag.name)).setMessage(tag.name + getString(R.string.dialog_message_delete_tag, tag.name, tag.name)).setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {

            /**
             * {@inheritDoc}
             */
            @Override
            public final void onClick(final DialogInterface dialog, final int which) {
                // Links between this tag and items are deleted first. The tag row is then deleted
                // by matching both uuid and type.
                ItemDetailSelectActivity.this.getContentResolver().delete(ClosetContentProvider.tagItemUri, "tag_uuid=?", new String[]{tag.uuid});
                ItemDetailSelectActivity.this.getContentResolver().delete(ClosetContentProvider.tagUri, "uuid=? and tag_type=?", new String[]{tag.uuid, tag.type});
                // Both in-memory lists drop the tag, so it vanishes from the list and from any
                // returned selection.
                ItemDetailSelectActivity.this.allTags.remove(tag);
                ItemDetailSelectActivity.this.selectedTags.remove(tag);
                // Notify the adapter's observers that the data set changed
                ItemDetailSelectActivity.this.adapter.notifyDataSetChanged();
            }
        }).setNegativeButton(R.string.dialog_button_cancel, null).setCancelable(true).show();
    }
}
