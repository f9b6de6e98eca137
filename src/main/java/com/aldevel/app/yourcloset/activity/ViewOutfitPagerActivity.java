/*
 * Shows a swipeable pager of outfits loaded by a reactive database query, and offers menu actions
 * on the outfit currently on screen. onResume picks one of four queries from the intent extras and
 * subscribes to it; each emission is mapped from cursor rows to outfits, delivered on the main
 * thread and handed to showOutfits, which rebuilds the adapter and picks the page. onPause records
 * the page and outfit id, disposes the subscription and clears the pager and list, so the next
 * onResume reloads and returns to the same place. Menu actions find their outfit through
 * getCurrentOutfit and then launch other screens, a delete dialog or a share.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.ActivityKt;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.model.OutfitItem;
import com.aldevel.app.yourcloset.query.OutfitQueries;

import java.util.ArrayList;
import java.util.List;

/**
 * ViewOutfitPagerActivity shows outfits in a pager.
 */
public final class ViewOutfitPagerActivity extends android.support.v7.app.AppCompatActivity {
    /**
     * Filled by the component's inject call in onCreate, and must be set before onResume builds a
     * query on it.
     */
    public com.squareup.sqlbrite2.BriteDatabase db;
    /**
     * Null until showOutfits first runs and again after onPause, so every reader checks it for
     * null.
     */
    private ViewPager outfitPager;
    /**
     * Subscription to the active query; onPause disposes it, and onResume replaces it with a new
     * one.
     */
    private io.reactivex.disposables.Disposable disposable;
    /**
     * Backs the pager's adapter; it is replaced on each query emission and reset to empty on
     * pause.
     */
    private List<? extends Outfit> outfits = new ArrayList<>();
    /**
     * Page index at the last pause, or -1; showOutfits falls back to it only when the saved outfit
     * id is no longer in the list.
     */
    private int savedPosition = -1;
    /**
     * Id of the outfit shown when the activity was last paused, or -1. showOutfits returns to it
     * before the saved page, since a category change can move the outfit in the sorted list.
     */
    private int savedOutfitId = -1;
    /**
     * Set in onCreate and used to log the calendar, category, packing and share actions.
     */
    private FirebaseAnalytics analytics;

    /**
     * Yields null when there is no pager or the page index is outside the list, for example after
     * onPause has emptied it or before the first query result arrives.
     */
    private Outfit getCurrentOutfit() {
        int position = outfitPager != null ? outfitPager.getCurrentItem() : -1;
        if (outfits != null && position >= 0 && outfits.size() > position) {
            return outfits.get(position);
        } else { return null; }
    }

    // The first outfit whose id matches is used. If none matches, -1 is returned.
    private static int indexOfOutfit(List<? extends Outfit> outfits, int outfitId) {
        // A linear scan, so an empty list gives -1.
        for (int i = 0; i < outfits.size(); i++) {
            if (outfits.get(i).id == outfitId) {
                return i;
            }
        }
        return -1;
    }

    // Creates (or updates) the view pager and shows the outfits.
    public final void showOutfits(List<? extends Outfit> result, int outfitId) {
        outfits = result;
        // Restore the outfit that was shown before the activity was paused, if it is still listed,
        // else the page that was shown, if it still exists.
        int position = indexOfOutfit(result, savedOutfitId);
        // Example: if saved outfit 7 now sits at index 3, page 3 is shown; if 7 is gone and
        // savedPosition is 5 with only 4 outfits, the bound check fails, so the outfit_id extra is
        // searched; if that is also absent, page 0 is used.
        if (position == -1 && savedPosition >= 0 && savedPosition < outfits.size()) {
            position = savedPosition;
        } else if (position == -1) { // Find the position for the outfit id that has been supplied as the extra.
            position = indexOfOutfit(result, outfitId);
        }
        // A fresh adapter is built on every emission, so each database change redraws the pages
        // from the new list.
        OutfitPagerAdapter outfitAdapter = new OutfitPagerAdapter(getBaseContext(), outfits);
        // The pager is looked up again on every call because onPause sets the field to null.
        outfitPager = (ViewPager) findViewById(R.id.outfit_view_pager);
        if (outfitPager != null) {
            outfitPager.setAdapter(outfitAdapter);
        }
        if (outfitPager != null) {
            // -1 means nothing matched, so the first page is shown.
            outfitPager.setCurrentItem(position == -1 ? 0 : position);
        }
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_outfit_pager);

        // Fills db through the app's component; onResume dereferences db, so this injection must
        // come first.
        ActivityKt.getApp(this).getClosetUpComponent().inject(this);

        android.support.v7.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Obtain the FirebaseAnalytics instance.
        analytics = FirebaseAnalytics.getInstance(this);

        // Set up the help overlay and listener.
        View helpOverlay = findViewById(R.id.view_outfit_help);
        // Tapping the overlay itself hides it.
        helpOverlay.setOnClickListener(new HideHelpOnClickListener(helpOverlay));
        // Set the visibility of the overlay.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // The overlay is shown only on the first creation: the flag defaults to true and is
        // written false at once in this activity's own preferences, not the app-wide ones.
        boolean showHelpOverlay = prefs.getBoolean("show_help", true);
        if (showHelpOverlay) {
            helpOverlay.setVisibility(View.VISIBLE);
            // Set the preference to false so the overlay isn't shown again.
            prefs.edit().putBoolean("show_help", false).apply();
        }
        // Prevent that the keyboard is shown on start.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_view_outfit, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        // Actions that need an outfit read getCurrentOutfit; if there is none, most branches fall
        // through and return false, while duplicate returns true either way. Analytics events are
        // logged before that check, so they are recorded even when no outfit is shown.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            // Up in the action bar behaves like the back button.
            onBackPressed();
            return true;
        } else if (id == R.id.action_edit_outfit) {
            Outfit currentOutfit = getCurrentOutfit();
            if (currentOutfit != null) {
                Intent intent = new Intent(this, AddEditLookActivity.class);
                // The edit screen receives the action EDIT and a single int outfit id; duplicate
                // below sends the same extras with action DUP_ADD.
                intent.putExtra("action", "EDIT");
                intent.putExtra("outfit_id", currentOutfit.id);
                startActivity(intent);
                return true;
            }
        } else if (id == R.id.action_duplicate_outfit) {
            Outfit currentOutfit = getCurrentOutfit();
            if (currentOutfit != null) {
                Intent intent = new Intent(this, AddEditLookActivity.class);
                intent.putExtra("action", "DUP_ADD");
                intent.putExtra("outfit_id", currentOutfit.id);
                startActivity(intent);
            }
            return true;
        } else if (id == R.id.action_add_outfit_calendar) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_outfit_to_calendar");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_view_outfit");
            if (analytics != null) {
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
            Outfit currentOutfit = getCurrentOutfit();
            if (currentOutfit != null) {
                Intent calendarIntent = new Intent(this, CalendarActivity.class);
                calendarIntent.putExtra("content_type", "OUTFIT");
                // The calendar receives the outfit as a one-element int array with content type
                // OUTFIT.
                calendarIntent.putExtra("content_ids", new int[]{currentOutfit.id});
                startActivity(calendarIntent);
                return true;
            }
        } else if (id == R.id.action_change_outfit_category) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "change_outfit_category");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_view_outfit");
            if (analytics != null) {
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
            Outfit currentOutfit = getCurrentOutfit();
            if (currentOutfit != null) {
                Intent intent = new Intent(this, OutfitCategoryActivity.class);
                intent.putExtra("action", "SELECT_UPDATE");
                // Here outfit_id is an int array, not the single int used by the edit and
                // duplicate actions.
                intent.putExtra("outfit_id", new int[]{currentOutfit.id});
                startActivity(intent);
                return true;
            }
        } else if (id == R.id.action_delete_outfit) {
            Outfit currentOutfit = getCurrentOutfit();
            if (currentOutfit != null) {
                // Nothing is deleted unless the user confirms: the positive button runs
                // DeleteOutfitClickListener, which deletes the row and images and finishes this
                // activity, while the negative button and cancelling do nothing.
                new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle("Delete Outfit")
                        .setMessage("This Outfit will be permanently deleted and removed from the calendar."
                                + "\n\nAre you sure you want to delete this outfit?")
                        .setPositiveButton(android.R.string.yes, new DeleteOutfitClickListener(currentOutfit, this))
                        .setNegativeButton(android.R.string.no, NoOpDialogClickListener.INSTANCE).setCancelable(true).show();
                return true;
            }
        } else if (id == R.id.action_add_outfit_items_to_packing) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_outfit_to_packing");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_view_outfit");
            if (analytics != null) {
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
            Outfit currentOutfit = getCurrentOutfit();
            if (currentOutfit != null) {
                // The outfit's items are read through the content resolver during the menu
                // callback, and their ids go to CollectionActivity as item_ids.
                List<OutfitItem> outfitItems =
                        OutfitItem.getOutfitItemsByOutfitId(getContentResolver(), currentOutfit.id);
                int[] ids = ClosetItem.getItemIdArray(outfitItems);
                Intent collectionIntent = new Intent(getBaseContext(), CollectionActivity.class);
                collectionIntent.putExtra("item_ids", ids);
                startActivity(collectionIntent);
                return true;
            }
        } else if (id == R.id.action_share_outfit) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "share_outfit");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_view_outfit");
            if (analytics != null) {
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
            }
            Outfit currentOutfit = getCurrentOutfit();
            if (currentOutfit != null) {
                String imageLocation = currentOutfit.imageLocation;
                int backgroundColor = currentOutfit.backgroundColor;
                // The saved image location and the outfit's background color are handed to
                // ImageUtils to share.
                ImageUtils.shareImage(this, imageLocation, backgroundColor, true);
                return true;
            }
        }

        // Reached for unhandled menu ids, and when an action that needs an outfit finds none.
        return false;
    }

    @Override protected void onPause() {
        super.onPause();
        // Position and outfit id must be read before outfitPager is cleared, because
        // getCurrentOutfit needs both the pager and the list.
        savedPosition = outfitPager != null ? outfitPager.getCurrentItem() : -1;
        Outfit currentOutfit = getCurrentOutfit();
        savedOutfitId = currentOutfit != null ? currentOutfit.id : -1;

        if (disposable != null) {
            // Disposing ends the query, so showOutfits is not called while the activity is paused.
            disposable.dispose();
        }
        outfitPager = null;
        // With the list emptied, getCurrentOutfit returns null until the next result arrives.
        outfits = new ArrayList<>();
        disposable = null;
    }

    @Override protected void onResume() {
        super.onResume();
        // Load the outfits for the given item, calendar date, stats mode or category.
        int outfitId = getIntent().getIntExtra("outfit_id", -1);
        int categoryId = getIntent().getIntExtra("category_id", -1);
        int parentCategoryId = getIntent().getIntExtra("parent_category_id", -1);
        int itemId = getIntent().getIntExtra("item_id", -1);
        int calendarDate = getIntent().getIntExtra("calendar_date", -1);
        int statsMode = getIntent().getIntExtra("stats_mode", -1);

        // Nothing is loaded unless an outfit_id extra is present; without one, the pager stays
        // empty.
        if (outfitId != -1) {
            // Queries are chosen by priority: item id above 0, then calendar date above 0, then
            // stats mode of 0 or more, else the category query. Example: item_id absent (-1),
            // calendar_date 5 and stats_mode 0 pick the calendar query, because it is checked
            // before stats.
            if (itemId > 0) {
                // The table list names the tables the query watches; a change to any of them
                // reruns the query and emits a new list, which calls showOutfits again.
                disposable = db.createQuery("looks, calendar_look_b, outfit_category, parent_outfit_category",
                        OutfitQueries.getItemOutfitsQuery(),
                        String.valueOf(itemId))
                        .mapToList(ItemOutfitsMapper.INSTANCE)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer() {
                            @Override
                            public final void accept(Object result) {
                                // outfitId comes from the extras and is only used when neither the
                                // saved outfit nor the saved page applies.
                                showOutfits((List) result, outfitId);
                            }
                        }, new io.reactivex.functions.Consumer() {
                            @Override
                            public final void accept(Object throwable) {
                                // An error shows a toast and ends this subscription; nothing
                                // retries until the next onResume.
                                Toast.makeText(ViewOutfitPagerActivity.this,
                                        "Oops: Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else if (calendarDate > 0) {
                // The calendar date is passed as the query's only selection argument.
                disposable = db.createQuery("looks, calendar_look_b, outfit_category, parent_outfit_category",
                        OutfitQueries.getCalendarOutfitsQuery(),
                        String.valueOf(calendarDate))
                        .mapToList(CalendarOutfitsMapper.INSTANCE)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer() {
                            @Override
                            public final void accept(Object result) {
                                showOutfits((List) result, outfitId);
                            }
                        }, new io.reactivex.functions.Consumer() {
                            @Override
                            public final void accept(Object throwable) {
                                Toast.makeText(ViewOutfitPagerActivity.this,
                                        "Oops: Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else if (statsMode >= 0) {
                // The stats query is built from the mode alone and takes no selection arguments.
                disposable = db.createQuery("looks, calendar_look_b, outfit_category, parent_outfit_category",
                        OutfitQueries.buildStatsQuery(statsMode))
                        .mapToList(StatsOutfitsMapper.INSTANCE)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer() {
                            @Override
                            public final void accept(Object result) {
                                showOutfits((List) result, outfitId);
                            }
                        }, new io.reactivex.functions.Consumer() {
                            @Override
                            public final void accept(Object throwable) {
                                Toast.makeText(ViewOutfitPagerActivity.this,
                                        "Oops: Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
            } else { // Default.
                // Category and parent category ids, either of which may be -1, go to
                // OutfitQueries, which builds both the SQL and its arguments.
                disposable = db.createQuery("looks, calendar_look_b, outfit_category, parent_outfit_category",
                        OutfitQueries.buildOutfitsQuery(categoryId, parentCategoryId),
                        OutfitQueries.buildSelectionArgs(categoryId, parentCategoryId))
                        .mapToList(CategoryOutfitsMapper.INSTANCE)
                        .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                        .subscribe(new io.reactivex.functions.Consumer() {
                            @Override
                            public final void accept(Object result) {
                                showOutfits((List) result, outfitId);
                            }
                        }, new io.reactivex.functions.Consumer() {
                            @Override
                            public final void accept(Object throwable) {
                                Toast.makeText(ViewOutfitPagerActivity.this,
                                        "Oops: Something went wrong", Toast.LENGTH_SHORT).show();
                            }
                        });
            }
        }
    }
}
