/*
 * Shows the closet items of one source in a swipeable pager, opened on a chosen item; the source
 * is a filter, a calendar date, a collection or a stats mode, taken from the launching intent.
 * onResume subscribes to a database query for that source, and each emitted list goes through
 * showItems, which rebuilds the adapter and picks the page. onPause records the current page and
 * its item id, disposes the subscription and clears the pager and list, so the next onResume
 * reloads and lands on the same page. Menu actions work on the item under the current page, and
 * the background-color result is written to the item id saved at the last pause.
 */
package com.aldevel.app.yourcloset.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.ActivityKt;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.query.ClosetItemQueries;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The activity a user uses to view an item in their closet
 */
public final class ViewItemPagerActivity extends AppCompatActivity {

    private FirebaseAnalytics analytics;

    /**
     * Expected to be filled by the inject call in onCreate; onResume uses it without a null check,
     * so injection must come first.
     */
    public com.squareup.sqlbrite2.BriteDatabase db;

    /**
     * Looked up again in showItems on each result, and set back to null in onPause; every reader
     * checks for null.
     */
    private ViewPager viewPager;

    /**
     * The live query opened in onResume; null when none is active. onPause disposes it.
     */
    private io.reactivex.disposables.Disposable subscription;

    /**
     * Backs the pager and is replaced by each query result; emptied in onPause, so it is empty
     * between a pause and the next result.
     */
    private List<? extends ClosetItem> items;
    /**
     * Page index recorded at the last pause, or -1 for none; showItems prefers it over searching
     * for the intent's item id.
     */
    private int savedPosition;
    /**
     * Id of the item on the page saved at the last pause, or -1; onActivityResult applies the
     * chosen background color to this id.
     */
    private int savedItemId;

    private final String tag = "ViewItemPagerActivity";

    /**
     * The request code used for the edit item category activity
     */
    private final int categoryRequestCode = 1;

    /**
     * The request code used for the edit item color activity
     */
    private final int colorRequestCode = 2;

    /**
     * The request code used for the choose background color activity
     */
    private final int backgroundRequestCode = 3;

    private final int extraRequestCode = 4;

    /**
     * Both -1 sentinels mean nothing is saved yet, so the first showItems searches by item id.
     */
    public ViewItemPagerActivity() {
        items = new ArrayList<>();
        savedPosition = -1;
        savedItemId = -1;
    }

    /**
     * Yields null when the pager is not set up, or when its page is past the end of items; for
     * example, with an empty list, size 0 > 0 fails, so every menu action skips its work.
     */
    private ClosetItem getCurrentItem() {
        int position = -1;
        if (viewPager != null) {
            position = viewPager.getCurrentItem();
        }
        return this.items != null && position >= 0 && items.size() > position ? items.get(position) : null;
    }

    /**
     * A saved page still in range wins; otherwise the list is scanned for itemId. Example:
     * savedPosition -1 and ids [4, 9, 7] with itemId 9 give position 1. An id that is absent gives
     * -1, which later falls back to page 0. With savedPosition 2 and three items, page 2 is kept
     * whatever item now sits there.
     */
    public final void showItems(List<? extends ClosetItem> result, int itemId) {
        items = result;
        int position = savedPosition;
        if (position < 0 || position >= items.size()) {
            Iterator<? extends ClosetItem> iterator = result.iterator();
            position = 0;
            while (true) {
                if (!iterator.hasNext()) {
                    position = -1;
                    break;
                }
                if (iterator.next().id == itemId) {
                    break;
                }
                position++;
            }
        }
        // A fresh adapter is built for every emission, so each database update rebuilds all the
        // pages.
        ItemPagerAdapter adapter = new ItemPagerAdapter(getBaseContext(), items);

        // Fetched here rather than kept from onCreate, because onPause nulls the field and a
        // result can arrive after onResume.
        viewPager = (ViewPager) findViewById(R.id.item_view_pager);
        if (viewPager != null) {
            viewPager.setAdapter(adapter);
        }

        if (viewPager != null) {
            // Maps the not-found marker -1 to the first page.
            viewPager.setCurrentItem(position == -1 ? 0 : position);
        }
    }

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the background-color request is acted on here.
        if (requestCode == backgroundRequestCode && resultCode == Activity.RESULT_OK) {
            String colorHex;
            Bundle extras;
            Object value;
            if (data != null && (extras = data.getExtras()) != null) {
                value = extras.get("background_color");
            } else {
                value = null;
            }
            colorHex = (String) value;
            // savedItemId was set when onPause ran as the color picker opened. The string must be
            // in a format Color.parseColor accepts, such as "#RRGGBB", or it throws
            // IllegalArgumentException.
            if (colorHex != null && savedItemId >= 0) {
                int colorInt = Color.parseColor(colorHex);
                ClosetItem.updateBackgroundColor(getContentResolver(), savedItemId, colorInt);
            }
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_item_pager);

        // Injection must run before onResume, since the queries there use db.
        ActivityKt.getApp(this).getClosetUpComponent().inject(this);

        //noinspection ConstantConditions
        ActionBar appBar = getSupportActionBar();
        // The action bar can be null, for example under a theme without one, so the up arrow is
        // enabled only when it exists.
        if (appBar != null) {
            appBar.setDisplayHomeAsUpEnabled(true);
        }

        // Get the Firebase analytics
        analytics = FirebaseAnalytics.getInstance(this);

        // Tapping the help overlay hides it.
        View helpView = findViewById(R.id.view_item_help);
        helpView.setOnClickListener(new HelpDismissListener(helpView));
        // Private preferences scoped to this activity.
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        // The key defaults to true and is turned off as soon as the overlay is shown, so only the
        // first create makes it visible.
        if (preferences.getBoolean("show_help", true)) {
            helpView.setVisibility(View.VISIBLE);
            // Save the preference
            preferences.edit().putBoolean("show_help", false).apply();
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_view_item, menu);
        return true;
    }

    /**
     * Each known action returns true even when there is no current item. Unknown ids return false,
     * so the framework may handle them. Analytics events are logged before the item check, so they
     * are recorded even when nothing opens.
     */
    @Override
    public final boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled;
        int menuItemId = menuItem.getItemId();
        // The up arrow behaves like the back button and does not start a new parent activity.
        if (menuItemId == android.R.id.home) {
            onBackPressed();
            handled = true;
        } else if (menuItemId == R.id.action_edit_item) {
            ClosetItem item = getCurrentItem();
            if (item != null) {
                // The editor gets the image path, the "EDIT" action and the item id.
                Intent intent = new Intent(this, AddEditItemActivity.class);
                intent.putExtra("image_location", item.imageLocation);
                intent.putExtra("action", "EDIT");
                intent.putExtra("item_id", item.id);
                startActivity(intent);
            }
            handled = true;
        } else if (menuItemId == R.id.action_add_item_calendar) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "add_items_to_calendar");
            bundle.putString("item_id", "from_view_item");
            FirebaseAnalytics logger = analytics;
            if (logger != null) {
                logger.logEvent("select_content", bundle);
            }
            ClosetItem item = getCurrentItem();
            if (item != null) {
                // The calendar screen takes an array of ids; here it holds just the current item
                // and has type "ITEM".
                Intent intent = new Intent(getBaseContext(), CalendarActivity.class);
                int[] itemIds = new int[1];
                itemIds[0] = item.id;
                intent.putExtra("content_ids", itemIds);
                intent.putExtra("content_type", "ITEM");
                startActivity(intent);
            }
            handled = true;
        } else if (menuItemId == R.id.action_change_item_category) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "change_items_category");
            bundle.putString("item_id", "from_view_item");
            FirebaseAnalytics logger = analytics;
            if (logger != null) {
                logger.logEvent("select_content", bundle);
            }
            ClosetItem item = getCurrentItem();
            if (item != null) {
                Intent intent = new Intent(getBaseContext(), EditItemCategoryActivity.class);
                int[] itemIds = new int[1];
                itemIds[0] = item.id;
                intent.putExtra("item_ids", itemIds);
                // Launched for a result with categoryRequestCode, where other actions use plain
                // startActivity.
                startActivityForResult(intent, categoryRequestCode);
            }
            handled = true;
        } else if (menuItemId == R.id.action_add_to_collection) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "add_items_to_packing");
            bundle.putString("item_id", "from_view_item");
            FirebaseAnalytics logger = analytics;
            if (logger != null) {
                logger.logEvent("select_content", bundle);
            }
            ClosetItem item = getCurrentItem();
            if (item != null) {
                Intent intent = new Intent(getBaseContext(), CollectionActivity.class);
                int[] itemIds = new int[1];
                itemIds[0] = item.id;
                intent.putExtra("item_ids", itemIds);
                startActivity(intent);
            }
            handled = true;
        } else if (menuItemId == R.id.action_share_item) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "share_item");
            bundle.putString("item_id", "from_view_item");
            FirebaseAnalytics logger = analytics;
            if (logger != null) {
                logger.logEvent("select_content", bundle);
            }
            ClosetItem item = getCurrentItem();
            if (item != null) {
                // Shares the item's image with its stored background color.
                ImageUtils.shareImage(this, item.imageLocation, item.backgroundColor, false);
            }
            handled = true;
        } else if (menuItemId == R.id.action_change_background_color) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "change_item_background");
            bundle.putString("item_id", "from_view_item");
            FirebaseAnalytics logger = analytics;
            if (logger != null) {
                logger.logEvent("select_content", bundle);
            }
            ClosetItem item = getCurrentItem();
            if (item != null) {
                // The picker gets the item's primary color, and its "background_color" extra comes
                // back through onActivityResult under backgroundRequestCode.
                Intent intent = new Intent(getBaseContext(), BackgroundColorActivity.class);
                intent.putExtra("item_color", item.primaryColor);
                startActivityForResult(intent, backgroundRequestCode);
            }
            handled = true;
        } else if (menuItemId == R.id.action_delete_item) {
            ClosetItem item = getCurrentItem();
            if (item != null) {
                // Yes runs DeleteItemListener, which deletes the item and closes this screen. No
                // does nothing, and the dialog can be dismissed by tapping outside it.
                new AlertDialog.Builder(this).setTitle("Delete item").setMessage("This item will be permanently deleted and removed from all outfits, calendar & packing.\n\nAre you sure you want to delete this item?").setPositiveButton(android.R.string.yes, new DeleteItemListener(item, this)).setNegativeButton(android.R.string.no, NoOpDialogListener.INSTANCE).setCancelable(true).show();
            }
            handled = true;
        } else if (menuItemId == R.id.action_pick_catalog_item_color) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "view_item_catalog_color");
            bundle.putString("item_id", "from_view_item");
            FirebaseAnalytics logger = analytics;
            if (logger != null) {
                logger.logEvent("select_content", bundle);
            }
            ClosetItem item = getCurrentItem();
            if (item != null) {
                Intent intent = new Intent(getBaseContext(), EditItemColorActivity.class);
                intent.putExtra("image_location", item.imageLocation);
                intent.putExtra("item_id", item.id);
                startActivityForResult(intent, colorRequestCode);
            }
            handled = true;
        } else if (menuItemId == R.id.action_start_outfit) {
            Bundle bundle = new Bundle();
            bundle.putString("content_type", "start_outfit_with_item");
            bundle.putString("item_id", "from_view_item");
            FirebaseAnalytics logger = analytics;
            if (logger != null) {
                logger.logEvent("select_content", bundle);
            }
            ClosetItem item = getCurrentItem();
            if (item != null) {
                // Starts a new outfit in "ADD" mode, seeded with a one-element id list.
                Intent intent = new Intent(this, AddEditLookActivity.class);
                int[] itemIds = new int[1];
                itemIds[0] = item.id;
                intent.putExtra("action", "ADD");
                intent.putExtra("item_id_list", itemIds);
                startActivity(intent);
            }
            handled = true;
        } else if (menuItemId == R.id.action_replace_image) {
            // Hands the item's image path and id to the replace screen in "REPLACE" mode.
            ClosetItem item = getCurrentItem();
            if (item != null) {
                Intent intent = new Intent(this, ReplaceImageActivity.class);
                intent.putExtra("image_location", item.imageLocation);
                intent.putExtra("action", "REPLACE");
                intent.putExtra("item_id", item.id);
                startActivity(intent);
            }
            handled = true;
        } else {
            handled = false;
        }
        return handled;
    }

    @Override
    protected final void onPause() {
        super.onPause();

        // Recorded before the pager is cleared so onResume's reload returns to the same page. With
        // no pager yet, the earlier value stays.
        savedPosition = viewPager != null ? viewPager.getCurrentItem() : savedPosition;
        // Must run before items is emptied below. Example: page 1 over ids [4, 9, 7] saves 9. An
        // empty list or a page of -1 saves -1.
        savedItemId = savedPosition >= 0 && savedPosition < items.size() ? items.get(savedPosition).id : -1;

        io.reactivex.disposables.Disposable current = subscription;
        if (current != null) {
            // Disposing stops any further emissions, so showItems is not called while paused.
            current.dispose();
        }
        // Clearing the pager and list makes the next onResume rebuild both from a fresh query.
        viewPager = null;

        items = new ArrayList<>();
        subscription = null;
    }

    /**
     * Nothing loads unless the intent carries item_id. The sources are tried in order: filter,
     * calendar date > 0, collection id > 0, then stats mode >= 0. The first match wins. If none
     * match, no query starts and the pager stays empty.
     */
    @Override
    protected final void onResume() {
        super.onResume();

        final int itemId = getIntent().getIntExtra("item_id", -1);
        final ClosetFilter filter = getIntent().getParcelableExtra("closet_filter");
        int calendarDate = getIntent().getIntExtra("calendar_date", -1);
        int collectionId = getIntent().getIntExtra("collection_id", -1);
        int statsMode = getIntent().getIntExtra("stats_mode", -1);

        if (itemId != -1) {
            if (filter != null) {
                // The SQL selection narrows rows first, and FilterItemsMapper then drops items
                // that fail the color match in memory.
                String selection = ClosetItemQueries.buildFilterQuery(filter);
                String[] selectionArgs = ClosetItem.buildSelectionArgs(filter);
                this.subscription = db.createQuery("item, calendar_item_b, item_category, item_parent_category", selection, selectionArgs)
                        .mapToList(CursorMapperForFilter.INSTANCE)
                        .map(new FilterItemsMapper(filter)).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer() {
                    // Runs on the main thread because of observeOn. Each new list rebuilds the
                    // pager at the saved page or at itemId.
                    @Override
                    public final void accept(Object result) {
                        List items = (List) result;
                        ViewItemPagerActivity.this.showItems(items, itemId);
                    }
                }, new io.reactivex.functions.Consumer() {
                    // Shows a toast on error; by Rx rules the stream then ends, so no further
                    // updates arrive until the next onResume.
                    @Override
                    public final void accept(Object result) {
                        Toast.makeText(ViewItemPagerActivity.this, "Oops: Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (calendarDate > 0) {
                // The date is passed as the query's only selection argument, in string form.
                this.subscription = db.createQuery("item, calendar_item_b, item_category, item_parent_category", ClosetItemQueries.getCalendarItemsQuery(), String.valueOf(calendarDate))
                        .mapToList(CursorMapperForCalendar.INSTANCE).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public final void accept(Object result) {
                        List items = (List) result;
                        ViewItemPagerActivity.this.showItems(items, itemId);
                    }
                }, new io.reactivex.functions.Consumer() {
                    @Override
                    public final void accept(Object result) {
                        Toast.makeText(ViewItemPagerActivity.this, "Oops: Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (collectionId > 0) {
                // The collection id is the single selection argument of the collection query.
                this.subscription = db.createQuery("item, calendar_item_b, item_category, item_parent_category", ClosetItemQueries.getCollectionItemsQuery(), String.valueOf(collectionId))
                        .mapToList(CursorMapperForCollection.INSTANCE).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public final void accept(Object result) {
                        List items = (List) result;
                        ViewItemPagerActivity.this.showItems(items, itemId);
                    }
                }, new io.reactivex.functions.Consumer() {
                    @Override
                    public final void accept(Object result) {
                        Toast.makeText(ViewItemPagerActivity.this, "Oops: Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            } else if (statsMode >= 0) {
                // The stats query is built from the mode alone and takes no selection arguments.
                this.subscription = db.createQuery("item, calendar_item_b, item_category, item_parent_category", ClosetItemQueries.buildStatsQuery(statsMode))
                        .mapToList(CursorMapperForStats.INSTANCE)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public final void accept(Object result) {
                        // Shows the stats list; itemId picks the page if no saved page fits.
                        List items = (List) result;
                        ViewItemPagerActivity.this.showItems(items, itemId);
                    }
                }, new io.reactivex.functions.Consumer() {
                    @Override
                    public final void accept(Object result) {
                        // Reports a stats query error as a toast; the screen keeps whatever pages
                        // it had.
                        Toast.makeText(ViewItemPagerActivity.this, "Oops: Something went wrong", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
}
