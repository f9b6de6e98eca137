/*
 * Lets the user edit a ClosetFilter passed in by the caller and hand it back as the result.
 * onCreate reads the filter, and setupTagFields draws the five tag fields, the category and the
 * color from it; each field opens a picker activity for result with its own request code.
 * onActivityResult matches that code, writes the pick into closetFilter and sets that field up
 * again. The apply menu item returns the filter to the caller, while clear resets it and redraws
 * the screen.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.Tag;

import java.util.List;

public class ItemSearchActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * The filter being edited. It arrives from the launching intent, is changed in place by each
     * picker result and by the clear action, and is sent back whole on apply.
     */
    private ClosetFilter closetFilter;

    /**
     * Reads the 'tags' parcelable array that a tag picker returns and turns it into a list through
     * Tag.toArrayList.
     */
    private static List<Tag> getTagsFromIntent(Intent intent) {
        return Tag.toArrayList(intent.getParcelableArrayExtra("tags"));
    }

    /**
     * Shows the tags as one display string in the value view and makes the field view open
     * ItemDetailSelectActivity with those tags preselected and new tags disallowed; the picker's
     * result comes back under requestCode. Calling it again with the same view ids replaces the
     * earlier click listener, which is how onActivityResult refreshes a field. Returns the list it
     * was given.
     */
    private List<Tag> setupTagField(final String detailType,
                                    int fieldViewId, int valueViewId,
                                    final List<Tag> tags, final int requestCode) {
        TextView valueView = (TextView) this.findViewById(valueViewId);
        valueView.setText(Tag.toDisplayString(tags));

        this.findViewById(fieldViewId).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getBaseContext(), ItemDetailSelectActivity.class);
                        intent.putExtra("detail_type", detailType);
                        // The listener captures this call's tags, so a field must be set up again
                        // after its tags change, or the picker would open with the old selection.
                        intent.putExtra("selected_tags", Tag.toArray(tags));
                        intent.putExtra("allow_new_tags", false);
                        startActivityForResult(intent, requestCode);
                    }
                }
        );

        return tags;
    }

    /**
     * Redraws every field from closetFilter. Request codes 0 to 4 tie each tag field to its branch
     * in onActivityResult, and 5 and 6 are used by the color and category fields.
     */
    private void setupTagFields() {
        setupTagField("item_detail_fabric",
                R.id.item_fabric, R.id.item_fabric_value, closetFilter.getTags("item_detail_fabric"), 0);

        setupTagField("item_detail_size",
                R.id.item_size, R.id.item_size_value, closetFilter.getTags("item_detail_size"), 1);

        setupTagField("item_detail_season",
                R.id.item_season, R.id.item_season_value, closetFilter.getTags("item_detail_season"), 2);

        setupTagField("item_detail_brand",
                R.id.item_brand, R.id.item_brand_value, closetFilter.getTags("item_detail_brand"), 3);

        setupTagField("item_detail_status",
                R.id.item_status, R.id.item_status_value, closetFilter.getTags("item_detail_status"), 4);

        setupCategoryField();
        setupColorField();
    }

    private void setupCategoryField() {
        // When the filter has no category, this field gets neither text nor a click listener.
        if(closetFilter.category != null) {
            TextView categoryView = (TextView) this.findViewById(R.id.item_category_value);
            View categoryLayout = this.findViewById(R.id.item_category);
            // An id of -1 marks a selection of only a parent category, so the parent's name is
            // shown. For example, a result without category_id defaults to -1 here and displays
            // parent_category.
            if(closetFilter.category.category_id != -1){
                categoryView.setText(closetFilter.category.name);
            } else {
                categoryView.setText(closetFilter.category.parentCategory.name);
            }

            categoryLayout.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getBaseContext(), EditItemCategoryActivity.class);
                            intent.putExtra("action", "search_select");
                            startActivityForResult(intent, 6);
                        }
                    }
            );
        }
    }

    private void setupColorField() {
        View colorLayout = this.findViewById(R.id.item_detail_color);
        TextView colorView = (TextView) this.findViewById(R.id.item_detail_color_value);
        // The chosen color is shown as the value view's background rather than as text.
        colorView.setBackgroundColor(closetFilter.color);

        colorLayout.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getBaseContext(), ColorSelectActivity.class);
                        startActivityForResult(intent, 5);
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch handles only a confirmed pick. It stores the new tags under their detail
        // type and sets the field up again, so both the label and the listener's captured list
        // match the filter.
        if(requestCode == 0 && resultCode == RESULT_OK){
            List<Tag> tags = getTagsFromIntent(data);
            closetFilter.updateTags(tags, "item_detail_fabric");
            setupTagField("item_detail_fabric",
                    R.id.item_fabric, R.id.item_fabric_value, tags, 0);
        }

        if(requestCode == 1 && resultCode == RESULT_OK){
            List<Tag> tags = getTagsFromIntent(data);
            closetFilter.updateTags(tags, "item_detail_size");
            setupTagField("item_detail_size",
                    R.id.item_size, R.id.item_size_value, tags, 1);
        }

        if(requestCode == 2 && resultCode == RESULT_OK){
            List<Tag> tags = getTagsFromIntent(data);
            closetFilter.updateTags(tags, "item_detail_season");
            setupTagField("item_detail_season",
                    R.id.item_season, R.id.item_season_value, tags, 2);
        }

        if(requestCode == 3 && resultCode == RESULT_OK){
            List<Tag> tags = getTagsFromIntent(data);
            closetFilter.updateTags(tags, "item_detail_brand");
            setupTagField("item_detail_brand",
                    R.id.item_brand, R.id.item_brand_value, tags, 3);
        }

        if(requestCode == 4 && resultCode == RESULT_OK){
            List<Tag> tags = getTagsFromIntent(data);
            closetFilter.updateTags(tags, "item_detail_status");
            setupTagField("item_detail_status",
                    R.id.item_status, R.id.item_status_value, tags, 4);
        }

        if(requestCode == 6 && resultCode == RESULT_OK){
            // Missing extras default to -1 and null. The parent is built first, with parent id -1,
            // so the selected category can point at it and carry its id.
            int category_id = data.getIntExtra("category_id", -1);
            String category = data.getStringExtra("category");
            int parent_category_id = data.getIntExtra("parent_category_id", -1);
            String parent_category = data.getStringExtra("parent_category");

            Category parentCategory = new Category(parent_category_id, parent_category, -1);
            Category selectedCategory = new Category(category_id, category, parentCategory.category_id, parentCategory);
            closetFilter.category = selectedCategory;
            setupCategoryField();
        }

        if(requestCode == 5 && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();
            // The color picker returns a whole ClosetFilter; only its color and match percentage
            // are copied, so the other criteria stay as they were.
            ClosetFilter colorFilter = (ClosetFilter) bundle.get("color_filter");
            closetFilter.color = colorFilter.color;
            closetFilter.colorMatchPercentage = colorFilter.colorMatchPercentage;
            setupColorField();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_item_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The launching intent must carry a 'closet-filter' extra, since setupTagFields reads the
        // filter right after this.
        closetFilter = (ClosetFilter)this.getIntent().getExtras().get("closet-filter");

        setupTagFields();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.item_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Apply hands the edited filter back to the caller under the same key it arrived with,
        // then closes. Clear resets the filter and redraws every field but keeps the screen open.
        if (id == R.id.action_item_search_apply) {
            Intent intent = new Intent();
            intent.putExtra("closet-filter", closetFilter);
            setResult(RESULT_OK, intent);
            finish();
        }

        if (id == R.id.action_item_clear_filter) {
            closetFilter.clear();
            setupTagFields();
        }

        // Only the up button reports the item as handled.
        return false;
    }
}
