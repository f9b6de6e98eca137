/*
 * Hosts the main screen of a wardrobe app: it swaps closet, category, color, outfit, calendar,
 * packing and statistics fragments into one content frame and routes bottom-navigation, drawer,
 * menu-sheet and action-bar choices to them or to other activities. The nested MenuState records
 * which screen is showing and which action-bar items are visible, and onCreateOptionsMenu reads
 * those flags each time the menu is invalidated. Camera capture, image import and color scan go
 * through runtime-permission checks and numbered activity requests, and their results are stored
 * in fields that onResume acts on. Work that finishes in the background, such as image import,
 * reports back through sticky EventBus events that are handled while the activity is resumed.
 * Every user action also logs a select-content event to Firebase Analytics.
 */
package com.aldevel.app.yourcloset.activity;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.BottomNavigationView;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.CalendarFragment;
import com.aldevel.app.yourcloset.activity.fragment.CategorySelectFragment;
import com.aldevel.app.yourcloset.activity.fragment.OutfitCategorySelectFragment;
import com.aldevel.app.yourcloset.activity.fragment.ClosetFragment;
import com.aldevel.app.yourcloset.activity.fragment.CollectionListFragment;
import com.aldevel.app.yourcloset.activity.fragment.ColorSelectFragment;
import com.aldevel.app.yourcloset.activity.fragment.MenuItemListDialogFragment;
import com.aldevel.app.yourcloset.activity.fragment.PackingDialogFragment;
import com.aldevel.app.yourcloset.activity.fragment.StatisticsFragment;
import com.aldevel.app.yourcloset.model2.ItemAddStatusEvent;
import com.aldevel.app.yourcloset.event.OutfitAddedEvent;
import com.aldevel.app.yourcloset.model2.ValueHolder;
import com.aldevel.app.yourcloset.image.ErrorReporter;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.image.ImportNotifier;
import com.aldevel.app.yourcloset.image.PermissionUtils;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.model.Collection;
import com.aldevel.app.yourcloset.model.CollectionItem;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.model.OutfitCategory;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends android.support.v7.app.AppCompatActivity
        implements BottomNavigationView.OnNavigationItemSelectedListener,
        NavigationView.OnNavigationItemSelectedListener, PackingDialogFragment.PackingDialogListener,
        CalendarFragment.CalendarFragmentListener, CategorySelectFragment.OnCategoryFilterListener,
        ClosetFragment.OnListFragmentInteractionListener, CollectionListFragment.OnCollectionSelectedListener,
        ColorSelectFragment.OnColorFilterListener, MenuItemListDialogFragment.OnMenuItemSelectedListener,
        OutfitCategorySelectFragment.OnCategorySelectedListener {
    final static String TAG = "MainActivity";
    /**
     * Current screen code plus the action-bar visibility flags; it is created in onCreate before
     * any fragment is shown, because setFragmentState is called right after.
     */
    MenuState navState;
    ProgressBar loadingPanel;
    FirebaseAnalytics analytics;
    /**
     * True while the closet list lets the user tick items for bulk actions; flipped only by
     * toggleSelectionMode, which also rebuilds the menu.
     */
    boolean selectionMode = false;
    /**
     * Added to and removed from in onListFragmentInteraction, and emptied (with every item
     * unselected) when selection mode is switched off.
     */
    Set<ClosetItem> selectedItems = new HashSet<ClosetItem>(); //Selected Items in Closet View
    /**
     * Target file for the camera photo; null when file creation failed. Only the file name
     * survives a recreation, through onSaveInstanceState and onCreate.
     */
    File photoFile = null;
    /**
     * Filter applied to the closet list; it is passed to child screens and replaced by results
     * from search, color scan or import completion.
     */
    ClosetFilter closetFilter = new ClosetFilter();
    /**
     * Category that imported images are assigned to; 0 means none has been chosen yet, so
     * importImages must ask for one first.
     */
    int importCategoryId = 0;

    /**
     * Consumed and reset in onResume, which rebuilds the closet fragment with the current filter.
     */
    boolean filterRefreshPending = false; //Set when the filter was changed in another activity
    /**
     * Set after the category picker (request 8) returns a valid category, so onResume restarts
     * importImages and, with a category now known, opens the image picker.
     */
    boolean importPending = false;
    /**
     * Set when the camera returns RESULT_OK with a photo file, so onResume opens the add-item
     * screen for that file.
     */
    boolean addItemPending = false;
    /**
     * Last import task started; checked under importLock so a second import is refused while one
     * is still RUNNING.
     */
    ImportImagesTask importTask = null;
    /**
     * Guards the check-then-start of importTask in onActivityResult.
     */
    Object importLock = new Object();
    /**
     * Written by the import task's background thread on each failed image, so it holds the most
     * recent failure; read and cleared in onImportCompletedEvent.
     */
    Throwable importError = null;


    //region public methods
    @Override
    public void onDaySelected(int calendarDate) {
        // The day is classed as past, today or future only for the analytics event; the chosen
        // date itself is what is forwarded.
        String summary = "past";
        Calendar cal = new GregorianCalendar();
        // Encodes the current date as year*10000 + month*100 + day, using Calendar.MONTH as it
        // comes (zero-based), so a year Y, month index M and day D gives one number that sorts in
        // date order; calendarDate must use the same encoding for the equal, greater and less
        // comparisons to mean today, future and past.
        int today = ((cal.get(Calendar.YEAR) * 10000) + (cal.get(Calendar.MONTH) * 100) + cal.get(Calendar.DATE));
        if(calendarDate == today) {
            summary = "today";
        } else if(calendarDate > today) {
            summary = "future";
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "calendar_day");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, summary);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Opens the per-day item screen with the same encoded date the calendar fragment reported.
        Intent intent = new Intent(MainActivity.this, CalendarItemActivity.class);
        intent.putExtra("calendar_date", calendarDate);
        MainActivity.this.startActivity(intent);
    }

    /**
     * Switches closet selection mode on or off and tells the visible ClosetFragment, if that is
     * what the content frame holds, to redraw accordingly. The menu is invalidated so
     * onCreateOptionsMenu can hide the filter, remove-filter and search items while selecting.
     */
    public void toggleSelectionMode() {
        android.support.v4.app.Fragment frag = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if(selectionMode) {
            // Leaving selection mode drops every ticked item, so the next selection starts empty.
            for (ClosetItem it : selectedItems) {
                it.unSelectItem();
            }
            selectedItems.clear();
            if(frag instanceof ClosetFragment) {
                ((ClosetFragment)frag).setSelectionMode(false);
            }
        } else {
            if(frag instanceof  ClosetFragment) {
                ((ClosetFragment)frag).setSelectionMode(true);
            }
        }
        // The flag is flipped after the fragment update so the branch above is chosen from the old
        // value.
        selectionMode = !selectionMode;
        invalidateOptionsMenu();
    }

    /**
     * Shared handler for the bottom navigation, the drawer and the extended menu sheet. Each
     * branch logs an analytics event, then shows a fragment and sets the matching MenuState code,
     * or starts another activity. Returning true marks the item as selected in the navigation
     * view; the shop and menu-sheet branches return false so the highlight stays on the current
     * screen.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.nav_closet) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "closet_all_items");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // Clearing the filter and passing it to onCategoryFilterChanged shows the closet with
            // no category or color restriction.
            closetFilter.clear();
            onCategoryFilterChanged(closetFilter);
        } else if (id == R.id.nav_closet_category) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "closet_by_category");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            closetFilter.clear();
            // replaceFragment empties the back stack, so the category grid becomes the root screen
            // and back leaves the activity.
            replaceFragment(CategorySelectFragment.newInstance(closetFilter, false));
            navState.setFragmentState(0);
        } else if (id == R.id.nav_closet_color) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "closet_by_color");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // The number given to newInstance is the same state code that navState receives, the
            // value onBackPressed later reads back from the fragment's "activity-state" argument.
            replaceFragment(ColorSelectFragment.newInstance(6));
            navState.setFragmentState(6);
        } else if (id == R.id.nav_looks) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "outfit_list");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            replaceFragment(OutfitCategorySelectFragment.newInstance(7));
            navState.setFragmentState(7);
        } else if (id == R.id.nav_calendar) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "calendar_month");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            replaceFragment(CalendarFragment.newInstance(4));
            navState.setFragmentState(4);
        } else if (id == R.id.nav_packing) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "packing_list");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            replaceFragment(CollectionListFragment.newInstance());
            navState.setFragmentState(8);
        } else if (id == R.id.nav_stats) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "stats");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            replaceFragment(StatisticsFragment.newInstance());
            navState.setFragmentState(9);
        } else if (id == R.id.nav_shop) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shop");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(this, ShoppingActivity.class);
            startActivity(intent);
            // Shopping opens in its own activity, so the bottom navigation keeps its current
            // selection.
            return false;
        } else if (id == R.id.nav_help) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "help");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_settings) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "settings");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (id == R.id.nav_rate) {
            //Prevents the automatic rate prompt once the rate link has been used
            SharedPreferences preferences = getSharedPreferences("com.aldevel.app.freecloset", Context.MODE_PRIVATE);
            // -1 is the "never ask again" value checked in onItemAddStatusEvent.
            preferences.edit().putInt("APP_REVIEW_REQUEST", -1).apply();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rate_app");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_left_nav");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // The store link is the string resource with the package name appended; if no app can
            // open it, ActivityNotFoundException is caught and the web-link resource with the same
            // suffix is opened instead.
            Uri uri = Uri.parse(getResources().getString(R.string.rate_prompt_app_link)+
                    this.getPackageName());
            Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(rateAppIntent);
            } catch (ActivityNotFoundException e) {
                //Alternate option - open web link when google play store app not found
                Uri webUri = Uri.parse(getResources().getString(R.string.rate_prompt_web_link)+this.getPackageName());
                Intent rateAppWebIntent = new Intent(Intent.ACTION_VIEW, webUri);
                startActivity(rateAppWebIntent);
            }
        } else if (id == R.id.nav_menu) {
            // Opens the bottom-sheet menu with 9 entries; whatever the user picks comes back
            // through onMenuItemSelected and so into this same method.
            MenuItemListDialogFragment menuFragment = new MenuItemListDialogFragment();
            Bundle args = new Bundle();
            args.putInt("item_count", 9);
            menuFragment.setArguments(args);
            menuFragment.show(getSupportFragmentManager(), menuFragment.getTag());
            return false;
        } else if (id == R.id.nav_add_clothes) {
            // takePhoto checks storage and camera permissions itself and, when one is missing, is
            // called again from onRequestPermissionsResult once it is granted.
            takePhoto();
        } else if (id == R.id.nav_import_clothes) {
            importImages();
        } else if (id == R.id.nav_scan_color) {
            startColorScan(getBaseContext());
        } else if (id == R.id.nav_auto_outfits) {
            Context context = getBaseContext();

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "generate_outfits");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_floating_button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(context, GenerateOutfitActivity.class);
            startActivity(intent);
        }

        // Every branch not returning early reports the item as handled and selected.
        return true;
    }

    @Override
    public boolean onMenuItemSelected(MenuItem item) {
        // Picks from the extended-menu bottom sheet go through the same handler as the bottom
        // navigation.
        return onNavigationItemSelected(item);
    }

    /**
     * In selection mode a tap toggles the item's selected flag and keeps selectedItems in step
     * with it; otherwise the tap opens the item pager, passing the current filter along with the
     * item id.
     */
    @Override
    public void onListFragmentInteraction(ClosetItem item) {
        if(selectionMode) {
            // An item already selected is unselected and dropped from the set; the contains check
            // only avoids removing an absent entry.
            if(item.isSelected()) {
                item.unSelectItem();
                if(selectedItems.contains(item)) {
                    selectedItems.remove(item);
                }
            } else {
                item.selectItem();
                selectedItems.add(item);
            }

        } else {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view_clothing_item");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_closet");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // Opening the pager does not change selection state, since this branch runs only
            // outside selection mode.
            Intent intent = new Intent(MainActivity.this, ViewItemPagerActivity.class);
            intent.putExtra("item_id", item.id);
            intent.putExtra("closet_filter", closetFilter);
            MainActivity.this.startActivity(intent);
        }
    }

    /**
     * Called when the collection dialog is confirmed; the "action" argument written by the code
     * that opened the dialog decides whether to add, rename or delete. Add and rename read the
     * typed name from the dialog's new_folder_name field, so the dialog's view must still be
     * available here.
     */
    @Override
    public void onConfirm(android.support.v4.app.DialogFragment dialogFragment) {
        Bundle bundle = dialogFragment.getArguments();
        int action = bundle.getInt("action");
        switch(action) {
            case Collection.ADD: //add collection
                // The name text is taken as typed; any validation of empty or duplicate names is
                // left to Collection.addCollection.
                Collection.addCollection(this, ((EditText) dialogFragment.getDialog().findViewById(R.id.new_folder_name)).getText().toString());
                break;
            case Collection.EDIT: //edit collection
                int collectionId = bundle.getInt("collection_id");
                Collection.updateCollection(this, collectionId, ((EditText) dialogFragment.getDialog().findViewById(R.id.new_folder_name)).getText().toString());
                break;
            case Collection.DELETE: //delete collection
                collectionId = bundle.getInt("collection_id");
                // The collection's items are deleted before the collection, so no item rows remain
                // that point to a removed collection id.
                CollectionItem.deleteCollectionItemsForCollection(getContentResolver(), collectionId);
                Collection.deleteCollection(this, collectionId);
                break;
        }
    }

    /**
     * EDIT and DELETE both open the same PackingDialogFragment, differing only in the action code;
     * the change itself is applied later in onConfirm when the user confirms. SELECT opens the
     * collection's item list directly.
     */
    @Override
    public void onCollectionSelected(Collection item, int action) {
        switch(action) {
            case Collection.EDIT: //edit
                android.support.v4.app.DialogFragment addCollectionDlg = new PackingDialogFragment();
                Bundle args = new Bundle();
                //Action 1 edits the collection
                args.putInt("action", Collection.EDIT);
                args.putString("collection_name", item.name);
                args.putInt("collection_id", item.id);
                addCollectionDlg.setArguments(args);
                addCollectionDlg.show(getSupportFragmentManager(), "AddCollectionDialogFragment");
                break;
            case Collection.DELETE: //delete
                //Action 2 deletes the collection
                addCollectionDlg = new PackingDialogFragment();
                args = new Bundle();
                args.putInt("action", Collection.DELETE);
                args.putString("collection_name", item.name);
                args.putInt("collection_id", item.id);
                addCollectionDlg.setArguments(args);
                addCollectionDlg.show(getSupportFragmentManager(), "AddCollectionDialogFragment");
                break;
            case Collection.SELECT: //view
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "packing_category");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_main");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                Intent intent = new Intent(MainActivity.this, CollectionItemActivity.class);
                intent.putExtra("collection_id", item.id);
                intent.putExtra("collection_name", item.name);
                MainActivity.this.startActivity(intent);
                break;
        }

    }

    /**
     * Logs how the closet is filtered, stores the new filter, and shows the closet list with it. A
     * category_id of -1 means no category and a color of 0 means no color: for example category 5
     * with color 0 logs "category", while -1 with a non-zero color logs "color", and -1 with 0
     * keeps "all_clothes".
     */
    @Override
    public void onCategoryFilterChanged(ClosetFilter newFilter) {
        String summary = "all_clothes";

        if(newFilter != null && newFilter.category.category_id != -1 &&
                newFilter.color != 0) {
            summary = "category_color";
        } else if(newFilter != null && newFilter.category.category_id == -1 &&
                newFilter.color != 0) {
            summary = "color";
        } else if(newFilter != null && newFilter.category.category_id != -1 &&
                newFilter.color == 0) {
            summary = "category";
        }
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "filter_closet");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, summary);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        android.support.v4.app.Fragment fragment = null;
        // A null filter keeps the previous closetFilter for this field.
        if(newFilter != null) {
            closetFilter = newFilter;
        }
        // An existing closet fragment found by its tag is reused rather than created again; only a
        // newly created one is given newFilter.
        fragment = getSupportFragmentManager().findFragmentByTag( ClosetFragment.Companion.getTag());
        if(fragment == null) {
            fragment = ClosetFragment.Companion.newInstance(1, newFilter);
        }
        // showFragment puts the closet on the back stack under its tag, so back returns to the
        // previous screen such as the category grid.
        showFragment(fragment, ClosetFragment.Companion.getTag());
        setTitle(newFilter.getSummary(this));
        navState.setFragmentState(1);
    }

    /**
     * Opens the outfit list for the chosen category; a category id of 0 or below takes its display
     * name from parent, so parent must be non-null in that case.
     */
    @Override
    public void onCategorySelected(OutfitCategory category, OutfitCategory parent) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "outfit_category");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_main");
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        Intent intent = new Intent(MainActivity.this, OutfitsActivity.class);
        intent.putExtra("outfit_category_id", category.id);
        intent.putExtra("outfit_parent_category_id", category.parentId);
        intent.putExtra("outfit_category_name", category.id > 0? category.name: parent.name);
        startActivity(intent);
    }
    //endregion

    private void startColorScan(Context context) {
        // Request code 2 sends a later camera grant back here through onRequestPermissionsResult;
        // the scan itself returns with request code 3, read in onActivityResult.
        if (hasCameraPermission(2)){
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "camera_scan_color");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_floating_button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(context, ColorScanActivity.class);
            startActivityForResult(intent, 3);
        }
    }

    /**
     * Saves the installed version code under APP_VERSION; if the package cannot be looked up the
     * given default is stored instead, so the intro check in onCreate still sees a non-zero value
     * next time.
     */
    private void saveAppVersion(SharedPreferences sharedPref, int defaultVersionCode) {
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int currentVersionCode = pInfo.versionCode;
            // commit writes synchronously, so the value is stored before the intro activity
            // starts.
            sharedPref.edit().putInt("APP_VERSION", currentVersionCode).commit();
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
            sharedPref.edit().putInt("APP_VERSION", defaultVersionCode).commit();
        }
    }

    /**
     * Shows a fragment and records it on the back stack under the given tag.
     */
    private void showFragment(android.support.v4.app.Fragment fragment, String tag) {
        android.support.v4.app.FragmentManager fm = MainActivity.this.getSupportFragmentManager();

        // Popping inclusively to the tag removes the last entry with that tag and all entries
        // above it before the new one is added, so repeated calls do not stack copies of the same
        // screen.
        if(fm.getBackStackEntryCount() > 0) {
            //Remove fragment from backstack to add it as first fragment
            fm.popBackStack(tag, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Insert the fragment by replacing any existing fragment
        fm.beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, fragment)
                .addToBackStack(tag) //add fragment to backstack
                .commit();
    }

    /**
     * Shows a fragment as the new root: the whole back stack is popped and the replacement is not
     * added to it, so back from this screen goes to super.onBackPressed and leaves the activity.
     */
    private void replaceFragment(android.support.v4.app.Fragment fragment) {
        android.support.v4.app.FragmentManager fm = MainActivity.this.getSupportFragmentManager();
        if(fm.getBackStackEntryCount() > 0) {
            //Clear the backstack
            fm.popBackStack(null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        // Insert the fragment by replacing any existing fragment
        fm.beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, fragment)
                .commit();
    }


    /**
     * Returns true only when storage write permission is already granted. Otherwise it either
     * shows a rationale dialog whose accept button opens the app's settings, or requests the
     * permission with requestId so onRequestPermissionsResult can retry the action; either way
     * false is returned and the caller does nothing now.
     */
    private boolean hasStoragePermission(int requestId) {
        // Check if the Storage permission has been granted
        boolean isAlreadyGranted = true;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            isAlreadyGranted = false;

            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed
                new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.dialog_titile_permission_storage)
                        .setMessage(R.string.dialog_message_permission_storage)
                        .setPositiveButton(R.string.dialog_button_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int whichButton) {
                                // The settings screen is opened with the base context; no retry
                                // follows from this path until the user starts the action again.
                                PermissionUtils.openAppSettings(getBaseContext());
                            }
                        })
                        .show();

            } else {

                // No explanation needed, we can request the permission.

                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestId);
            }
        }
        // A grant made later through requestPermissions arrives asynchronously, so this value
        // reflects only the state at the time of the call.
        return isAlreadyGranted;
    }

    /**
     * Camera counterpart of hasStoragePermission with the same flow: true only when already
     * granted, otherwise a rationale dialog or a permission request carrying requestId.
     */
    private boolean hasCameraPermission(int requestId) {
        // Check if the Camera permission has been granted
        boolean isAlreadyGranted = true;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            isAlreadyGranted = false;

            if (android.support.v4.app.ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.CAMERA)) {

                // Explain why the permission is needed
                new android.support.v7.app.AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.dialog_title_permission_camera)
                        .setMessage(R.string.dialog_message_permission_camera)
                        .setPositiveButton(R.string.dialog_button_accept, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog,
                                                int whichButton) {
                                PermissionUtils.openAppSettings(getBaseContext());
                            }
                        })
                        .show();

            } else {

                // No explanation needed, we can request the permission.

                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA},
                        requestId);
            }
        }
        return isAlreadyGranted;
    }

    /**
     * Starts the intro with the previous version code (0 on first run) and request code 5; when it
     * returns OK with an empty closet, onActivityResult shows the getting-started hint.
     */
    private void showAppIntro(int prevCode){
        Intent imIntent = new Intent(this, AppIntroActivity.class);
        imIntent.putExtra("initial_version", prevCode);
        startActivityForResult(imIntent, 5);

    }

    /**
     * Starts the camera to photograph a new item into a freshly created file. Storage is checked
     * first with request 3 and camera with request 1; because of the short-circuit, the camera
     * check and its dialog run only once storage is granted, and each grant calls takePhoto again.
     */
    private void takePhoto() {
        if(hasStoragePermission(3) && hasCameraPermission(1)) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "camera_add_item");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_floating_button");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // Ensure that there's a camera activity to handle the intent
            if (cameraIntent.resolveActivity(getPackageManager()) != null) {
                // Create the File where the photo should go
                try {
                    // A failed file creation shows a toast and leaves photoFile null, which skips
                    // the camera launch below.
                    photoFile = ImageUtils.createImageFile(this);
                } catch (IOException ex) {
                    // Error occurred while creating the File
                    Log.e(TAG, ex.getMessage());
                    Toast.makeText(getBaseContext(), R.string.toast_message_unknown_error, Toast.LENGTH_SHORT).show();
                    photoFile = null;
                }
                // Continue only if the File was successfully created
                if (photoFile != null) {
                    // The photo is written to this file by the camera app, and its name is later
                    // passed to the add-item screen in onResume.
                    Uri photoURI = Uri.fromFile(photoFile);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    // The result comes back as request 1, which sets addItemPending when photoFile
                    // is set.
                    startActivityForResult(cameraIntent, 1);
                }
            }
        }
    }

    /**
     * Opens the multi-select image picker once storage is granted and a target category is known.
     * The category comes from importCategoryId, or from the current closet filter if it names a
     * category, or else from a category-picker activity (request 8) whose result makes onResume
     * call this method again.
     */
    private void importImages() {
        boolean allowImport = false;

        if(hasStoragePermission(0)) {
            // A value above 0 here was set by the category picker or by an earlier call, so the
            // picker opens directly.
            if(importCategoryId > 0) {
                allowImport = true;
            } else {
                //If an existing good filter is in place use that, else show category select view and continue with import
                if(closetFilter.category.category_id > 0) {
                    // Borrowing the filter's category means importing while viewing a category
                    // adds images to that category without asking.
                    importCategoryId = closetFilter.category.category_id;
                    allowImport = true;
                } else {
                    //Get the category to import to by showing category select screen
                    Intent intent = new Intent(getBaseContext(), EditItemCategoryActivity.class);
                    intent.putExtra("action", "select");
                    // The picker's result, request 8, sets importCategoryId and importPending, and
                    // the import continues from onResume.
                    startActivityForResult(intent, 8);
                    Toast toast = Toast.makeText(this, R.string.toast_message_select_category_for_import, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            if(allowImport) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "import_images");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_floating_button");
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                // Picked images come back as request 4, either as ClipData when several are chosen
                // or as a single data Uri.
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                photoPickerIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(photoPickerIntent, 4);
            }
        }
    }

    /**
     * Long toast hinting how to start an empty closet; shown after the intro returns or on a
     * normal launch with no items.
     */
    private void showEmptyClosetHint(){
        Toast toast = Toast.makeText(this, R.string.tooltip_desc_get_started, Toast.LENGTH_LONG);
        toast.show();
    }

    //region Overriden methods of Android APIs
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // A successful camera capture is not handled here; the add-item screen is opened from
        // onResume, which runs after this callback.
        if(requestCode == 1 && resultCode == RESULT_OK) {
            addItemPending = photoFile != null;
        }

        // Returning from category editing shows the category grid's menu state.
        if(requestCode == 2 && resultCode == RESULT_OK) {
            navState.setFragmentState(0);
        }

        if(requestCode == 6 && resultCode == RESULT_OK) {
            navState.setFragmentState(7);
        }
        // Request 5 is the app intro; any result other than OK skips the hint.
        if(requestCode == 5) {
            if(resultCode == RESULT_OK && ClosetItem.isEmptyCloset(this)) {
                showEmptyClosetHint();
            }
        }
        if(requestCode == 3) {
            if(resultCode == RESULT_OK) {
                // A color of 0 means no color filter, and the match percentage defaults to 90 when
                // the scan does not supply one; the closet is rebuilt in onResume.
                int color = data.getIntExtra("color", 0);
                closetFilter.color = color;
                closetFilter.colorMatchPercentage = data.getIntExtra("color_match_percent", 90);
                filterRefreshPending = true;
            }
        }

        if(requestCode == 7 && resultCode == RESULT_OK) {
            // The search screen returns a whole new filter under "closet-filter", which replaces
            // the current one.
            closetFilter = (ClosetFilter)data.getExtras().get("closet-filter");
            filterRefreshPending = true;
        }

        // Only RESULT_OK imports. A multi-select pick arrives as ClipData and every item's
        // Uri is taken. Otherwise the single getData Uri is used, and no Uri at all means nothing
        // is imported.
        if(requestCode == 4 && resultCode == RESULT_OK){
            Uri[] uriList = null;
            int i; //common variable for iterating over uri loops
            ClipData clipData = data.getClipData();
            if(clipData == null) {
                Uri uri = data.getData();
                if (uri != null) {
                    uriList = new Uri[]{uri};
                }
            } else {
                // The array is sized to the ClipData count, so each picked item fills one slot, in
                // pick order.
                uriList = new Uri[clipData.getItemCount()];
                for(i = 0; i < clipData.getItemCount(); i++) {
                    ClipData.Item item = clipData.getItemAt(i);
                    uriList[i] = item.getUri();
                }
            }

            // An empty pick starts nothing. The lock makes the running-check and the start of a
            // new task one step, so a second import is refused with a toast instead of running
            // beside the first.
            if(uriList != null && uriList.length > 0) {
                synchronized (importLock) {
                    if (importTask != null && importTask.getStatus() == AsyncTask.Status.RUNNING) {
                        Toast.makeText(this, "Import in progress. Please try after current import completes", Toast.LENGTH_LONG).show();
                    } else {
                        importTask = new ImportImagesTask(importCategoryId);
                        importTask.execute(uriList);
                    }
                }
            }
        }

        // A cancelled pick clears the chosen category so the next import asks again.
        if(requestCode == 4 && resultCode != RESULT_OK) {
            importCategoryId = 0;
        }

        if(requestCode == 8 && resultCode == RESULT_OK) {
            // A result without a category id gives 0, which leaves importPending false and so does
            // not restart the import.
            importCategoryId = data.getIntExtra("category_id", 0);
            importPending = false;
            if(importCategoryId > 0) {
                importPending = true;
            }
        }

    }

    @Override
    public void onBackPressed() {
        // Closes an open drawer first and stops there. Otherwise the normal back handling runs,
        // and the fragment then in the content frame restores the menu state from its
        // "activity-state" argument, so every fragment shown here must carry arguments with that
        // key.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
                return;
            }
        }
        // The activity result is set to OK before the superclass runs, in case back leaves the
        // activity.
        setResult(RESULT_OK, null);
        super.onBackPressed();

        //Detect and set current fragment
        android.support.v4.app.Fragment frg = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if(frg != null)
        {
            // The state code stored in the fragment's arguments is how the right menu flags and
            // title come back after a pop.
            int state = frg.getArguments().getInt("activity-state");
            navState.setFragmentState(state);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Builds the toolbar, the bottom navigation and the loading indicator, then either shows
        // the category grid (first start) or restores filter, screen state, photo file and import
        // category from the saved bundle. Finally it compares the stored app version to decide
        // between showing the intro and the empty-closet hint.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_bar_main);
        analytics = FirebaseAnalytics.getInstance(this);


        navState = new MainActivity.MenuState(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Disable the shifting mode of the bottom navigation
        BottomNavigationView bnv = (BottomNavigationView) findViewById(R.id.bottom_nav);
        // The first child of the bottom navigation view is expected to be its menu view; the
        // private mShiftingMode field is set to false through reflection and each item's shifting
        // is turned off, so every tab keeps its label.
        android.support.design.internal.BottomNavigationMenuView menuView = (android.support.design.internal.BottomNavigationMenuView) bnv.getChildAt(0);

        try {
            // If the field is missing or not writable the error is logged and the navigation keeps
            // its default shifting behavior.
            Field field = menuView.getClass().getDeclaredField("mShiftingMode");
            field.setAccessible(true);
            field.setBoolean(menuView, false);
            field.setAccessible(false);
            for (int i = 0; i < menuView.getChildCount(); i++) {
                android.support.design.internal.BottomNavigationItemView item = (android.support.design.internal.BottomNavigationItemView) menuView.getChildAt(i);
                //noinspection RestrictedApi
                item.setShiftingMode(false);
                // set once again checked value, so view will be updated
                //noinspection RestrictedApi
                item.setChecked(item.getItemData().isChecked());
            }
        } catch (NoSuchFieldException e) {
            Log.e("BNVHelper", "Unable to get shift mode field", e);
        } catch (IllegalAccessException e) {
            Log.e("BNVHelper", "Unable to change value of shift mode", e);
        }
        bnv.setOnNavigationItemSelectedListener(this);


        loadingPanel = (ProgressBar) findViewById(R.id.loadingPanel);
        loadingPanel.setVisibility(View.INVISIBLE);


        // A fresh start shows the category grid as root screen with state 0.
        if(savedInstanceState == null) {
            replaceFragment(CategorySelectFragment.newInstance(closetFilter, false));
            navState.setFragmentState(0);

        } else {
            // The saved state code restores menu flags and title; the content fragment itself is
            // restored by the fragment manager.
            closetFilter = savedInstanceState.getParcelable("closet-filter");
            navState.setFragmentState(savedInstanceState.getInt("activity-state"));

            String photoFileName = savedInstanceState.getString("photo-file");
            if(photoFileName != null && photoFile == null) {
                // Only the file name was saved, so the full path is rebuilt under the app's
                // external files directory; a non-null photoFile is left as it is.
                photoFile = new File(this.getExternalFilesDir(null), photoFileName);
            }
            importCategoryId = savedInstanceState.getInt("import-category");
        }

        SharedPreferences sharedPref = getSharedPreferences("com.aldevel.app.freecloset", Context.MODE_PRIVATE);
        // APP_VERSION is 0 on first run. For example a stored value of 0 saves the current version
        // and shows the intro with 0, a stored 75 saves the current version and shows the intro
        // with 75, and a stored value of 80 or more shows only the empty-closet hint if there are
        // no items.
        int prevAppVersion = sharedPref.getInt("APP_VERSION", 0);
        if(sharedPref != null && prevAppVersion == 0) {
            saveAppVersion(sharedPref, 1);
            showAppIntro(prevAppVersion);
        } else if(sharedPref != null && prevAppVersion < 80) {
            saveAppVersion(sharedPref, 80);
            showAppIntro(prevAppVersion);
        } else if(ClosetItem.isEmptyCloset(this)) {
            showEmptyClosetHint();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Visibility of each item comes from the MenuState flags set by setFragmentState; this
        // method runs again whenever invalidateOptionsMenu is called.
        MenuItem item = menu.findItem(R.id.action_select);
        item.setVisible(navState.selectVisible);

        item = menu.findItem(R.id.action_edit_category);
        item.setVisible(navState.editCategoryVisible);

        item = menu.findItem(R.id.action_filter_category);
        // Filter, remove-filter and search items are hidden while selection mode is on, regardless
        // of the screen flag.
        item.setVisible(!selectionMode && navState.filterCategoryVisible);

        item = menu.findItem(R.id.action_filter_color);
        item.setVisible(!selectionMode && navState.filterColorVisible);

        item = menu.findItem(R.id.action_remove_filter);
        item.setVisible(!selectionMode && navState.removeFilterVisible);

        item = menu.findItem(R.id.action_edit_outfit_category);
        item.setVisible(navState.editOutfitCategoryVisible);

        item = menu.findItem(R.id.action_add_collection);
        item.setVisible(navState.addCollectionVisible);

        // Bulk-action items share selectVisible, so they appear only on the closet list.
        item = menu.findItem(R.id.action_trash);
        item.setVisible(navState.selectVisible);

        item = menu.findItem(R.id.action_create_outfit);
        item.setVisible(navState.selectVisible);

        item = menu.findItem(R.id.action_add_items_calendar);
        item.setVisible(navState.selectVisible);

        item = menu.findItem(R.id.action_add_items_collection);
        item.setVisible(navState.selectVisible);

        item = menu.findItem(R.id.action_change_items_category);
        item.setVisible(navState.selectVisible);

        item = menu.findItem(R.id.action_change_color_threshold);
        item.setVisible(navState.colorThresholdVisible);

        item = menu.findItem(R.id.action_show_all_outfits);
        item.setVisible(navState.showAllOutfitsVisible);

        item = menu.findItem(R.id.action_start_outfit);
        item.setVisible(navState.startOutfitVisible);

        item = menu.findItem(R.id.action_search);
        item.setVisible(!selectionMode && navState.searchVisible);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handles action-bar items. The bulk actions (delete, create outfit, add to calendar, add
        // to packing, change category) share one pattern: a first tap enters selection mode with a
        // hint toast, a tap with no items ticked shows a toast, and a tap with items ticked
        // carries out the action.
        boolean returnValue = false;
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        if (id == R.id.action_select) {
            toggleSelectionMode();
            returnValue = true;
        } else if (id == R.id.action_trash) {

            // Entering selection mode here lets the user tick items and then tap delete again.
            if(!selectionMode) {
                toggleSelectionMode();
                Toast toast = Toast.makeText(this, R.string.toast_select_delete_items, Toast.LENGTH_LONG);
                toast.show();
            } else {
                if (selectedItems == null || selectedItems.size() == 0) {
                    Toast toast = Toast.makeText(this, R.string.toast_no_delete_items_selected, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_title_delete_items)
                            .setMessage(String.format(getString(R.string.dialog_message_delete_items), selectedItems.size()))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Runs after confirmation. Each item is deleted from the
                                    // content provider, and only the ones that succeeded are
                                    // collected for file removal.
                                    List<ClosetItem> deletedItems = new ArrayList<ClosetItem>();
                                    for (ClosetItem closetItem : selectedItems) {
                                        if (ClosetItem.deleteItem(getContentResolver(), closetItem)) {
                                            deletedItems.add(closetItem);
                                        }
                                    }
                                    ClosetItem items[] = new ClosetItem[deletedItems.size()];
                                    // Image files are removed off the main thread for just the
                                    // items whose rows were deleted.
                                    new DeleteFilesTask().execute(deletedItems.toArray(items));

                                    // A shorter deleted list than the selection means at least one
                                    // delete failed, so an error toast is shown.
                                    if (deletedItems.size() != selectedItems.size()) {
                                        Toast toast = Toast.makeText(getBaseContext(), R.string.toast_error_delete_items, Toast.LENGTH_SHORT);
                                        toast.show();
                                    }
                                    toggleSelectionMode();
                                    // Leaving selection mode and rebuilding the closet fragment
                                    // with the current filter refreshes the list after deletion.
                                    replaceFragment(ClosetFragment.Companion.newInstance(1, closetFilter));
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .setCancelable(true).show();


                }
            }
            returnValue = true;
        } else if (id == R.id.action_create_outfit) {
            if(!selectionMode) {
                toggleSelectionMode();
                Toast toast = Toast.makeText(this, R.string.toast_select_items_create_outfit, Toast.LENGTH_LONG);
                toast.show();
            } else {
                if (selectedItems == null || selectedItems.size() == 0) {
                    Toast toast = Toast.makeText(this, R.string.toast_no_create_outfit_items_selected, Toast.LENGTH_LONG);
                    toast.show();
               } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "create_outfit");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "clothes_count_" + selectedItems.size());
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    Intent intent = new Intent(this, AddEditLookActivity.class);
                    // Ids are copied in the set's iteration order, which for a HashSet is not the
                    // order the items were ticked.
                    int[] idList = new int[selectedItems.size()];
                    ClosetItem itemList[] = new ClosetItem[selectedItems.size()];
                    selectedItems.toArray(itemList);
                    for (int i = 0; i < itemList.length; i++) {
                        idList[i] = itemList[i].id;
                    }
                    intent.putExtra("action", "ADD");
                    intent.putExtra("item_id_list", idList);
                    startActivity(intent);

                    // Selection ends once the outfit editor has been started.
                    toggleSelectionMode();
                }
            }
            returnValue = true;
        } else if (id == R.id.action_edit_category) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "edit_item_category");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_main");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(this, EditCategoryActivity.class);
            startActivityForResult(intent, 2);
            // Passing the item to the superclass also lets it handle the item; the return value is
            // taken from there.
            returnValue = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_filter_category) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "closet_by_category");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_action_bar");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // showFragment keeps the closet on the back stack, so back from the category grid
            // returns to it.
            showFragment(CategorySelectFragment.newInstance(closetFilter, false), "CategorySelectFragment");
            navState.setFragmentState(0);
            returnValue = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_remove_filter) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "closet_all_items");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_action_bar");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            // Clears category and color on the shared filter and shows the whole closet.
            closetFilter.clear();
            onCategoryFilterChanged(closetFilter);
            returnValue = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_filter_color) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "closet_by_color");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_action_bar");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            showFragment(ColorSelectFragment.newInstance(6), "ColorSelectFragment");
            navState.setFragmentState(6);
            returnValue = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_edit_outfit_category) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "edit_outfit_category");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_main");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(this, EditOutfitCategoryActivity.class);
            startActivityForResult(intent, 6);
            returnValue = true;
        } else if (id == R.id.action_search) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "item_search");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_main");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(MainActivity.this, ItemSearchActivity.class);
            intent.putExtra("closet-filter", closetFilter);
            // The search result comes back as request 7 with a new filter.
            startActivityForResult(intent, 7);
            returnValue = true;
        } else if (id == R.id.action_add_collection) {
            android.support.v4.app.DialogFragment addCollectionDlg = new PackingDialogFragment();
            Bundle args = new Bundle();
            args.putInt("action", Collection.ADD);
            addCollectionDlg.setArguments(args);
            addCollectionDlg.show(getSupportFragmentManager(), "AddCollectionDialogFragment");
            returnValue = true;
        } else if (id == R.id.action_add_items_calendar) {

            if(!selectionMode) {
                toggleSelectionMode();

                Toast toast = Toast.makeText(this, R.string.toast_message_calendar_select_clothes, Toast.LENGTH_LONG);
                toast.show();
            } else {
                if (selectedItems == null || selectedItems.size() == 0) {
                    Toast toast = Toast.makeText(this, R.string.toast_message_calendar_none_selected_clothes, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_items_to_calendar");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_main");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    // Ids of the ticked items are sent to the calendar screen with content type
                    // ITEM.
                    int[] itemIds = ClosetItem.getItemIdArray(selectedItems);

                    Intent intent = new Intent(getBaseContext(), CalendarActivity.class);
                    intent.putExtra("content_ids", itemIds);
                    intent.putExtra("content_type", "ITEM");
                    startActivity(intent);
                }
            }
            returnValue = true;

        } else if (id == R.id.action_add_items_collection) {
            if(!selectionMode) {
                toggleSelectionMode();

                Toast toast = Toast.makeText(this, R.string.toast_message_packing_select_clothes, Toast.LENGTH_LONG);
                toast.show();
            } else {
                if (selectedItems == null || selectedItems.size() == 0) {
                    Toast toast = Toast.makeText(this, R.string.toast_message_packing_none_selected_clothes, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "add_items_to_packing");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_main");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    int[] itemIds = ClosetItem.getItemIdArray(selectedItems);

                    Intent intent = new Intent(getBaseContext(), CollectionActivity.class);
                    intent.putExtra("item_ids", itemIds);
                    startActivity(intent);
                }
            }
            returnValue = true;
        } else if (id == R.id.action_change_items_category) {
            if(!selectionMode) {
                toggleSelectionMode();

                Toast toast = Toast.makeText(this, R.string.toast_message_change_category_select_clothes, Toast.LENGTH_LONG);
                toast.show();
            } else {
                if (selectedItems == null || selectedItems.size() == 0) {
                    Toast toast = Toast.makeText(this, R.string.toast_message_change_category_non_selected_clothes, Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "change_items_category");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_main");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                    int[] itemIds = ClosetItem.getItemIdArray(selectedItems);
                    Intent intent = new Intent(getBaseContext(), EditItemCategoryActivity.class);
                    intent.putExtra("item_ids", itemIds);
                    startActivity(intent);
                }
            }
            returnValue = true;
        } else if (id == R.id.action_change_color_threshold) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "change_color_threshold");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_action_bar");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            android.support.v4.app.Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content_frame);
            if(fragment instanceof  ColorSelectFragment) {
                // The threshold control is shown only when the color screen is in the content
                // frame and its view already exists.
                if(((ColorSelectFragment) fragment).thresholdView != null) {
                    ((ColorSelectFragment) fragment).thresholdView.setVisibility(View.VISIBLE);
                }
            }
            returnValue = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_show_all_outfits) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "outfits_all");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_action_bar");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            Intent intent = new Intent(MainActivity.this, OutfitsActivity.class);
            // -1 for both category ids asks the outfit list for all outfits.
            intent.putExtra("outfit_category_id", -1);
            intent.putExtra("outfit_parent_category_id", -1);
            intent.putExtra("outfit_category_name", "All Outfits");
            startActivity(intent);
            returnValue = super.onOptionsItemSelected(item);
        } else if (id == R.id.action_start_outfit) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "start_empty_outfit");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "clothes_count_0");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);


            Intent intent = new Intent(this, AddEditLookActivity.class);
            int[] idList = new int[0];
            intent.putExtra("action", "ADD");
            intent.putExtra("item_id_list", idList);
            startActivity(intent);

            // Starting an empty outfit also ends any selection that was in progress.
            if(selectionMode) {
                toggleSelectionMode();
            }
            returnValue = true;
        } else {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Registering here delivers any sticky events posted while the activity was paused, since
        // the subscribers below are marked sticky.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);

        // Only one pending action runs per resume, in the order filter refresh, import, add item;
        // the others keep their flags until a later resume.
        if(filterRefreshPending) {
            android.support.v4.app.Fragment fragment = ClosetFragment.Companion.newInstance(1, closetFilter);
            replaceFragment(fragment);
            navState.setFragmentState(1);
            setTitle(closetFilter.getSummary(this));
            filterRefreshPending = false;
        } else if(importPending) {
            importPending = false;
            importImages();
        } else if(addItemPending) {
            addItemPending = false;
            // Opens the add-item editor with the photo's file name, not its full path.
            if(photoFile != null) {
                Intent intent = new Intent(this, AddEditItemActivity.class);
                intent.putExtra("image_location", photoFile.getName());
                intent.putExtra("action", "ADD");
                startActivity(intent);
            }
        }
    }

    @Override
    protected void onPause(){
        // Unregistering before the superclass pause means events posted while paused are not
        // delivered until the next onResume, except sticky ones, which are delivered on
        // registration.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);

        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState){
        // Saves the filter, screen code, photo file name and import category so onCreate can
        // restore them after the activity is recreated.
        outState.putParcelable("closet-filter", closetFilter);
        outState.putInt("activity-state", navState.fragmentState);

        //Store just file name & add it back to full file path in onCreate()
        String photoFileName = null;
        if(photoFile != null) {
            photoFileName = photoFile.getName();
        }
        // A null name is saved when there is no photo, and onCreate then leaves photoFile unset.
        outState.putString("photo-file", photoFileName);
        outState.putInt("import-category", importCategoryId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Request codes are the ones given to the permission checks: 3 storage and 1 camera for
        // adding an item, 0 storage for import, 2 camera for color scan. Each grant repeats the
        // original action, which then checks any permission still missing.
        switch (requestCode) {
            case 3: //storage permission for adding an item
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // After storage is granted, takePhoto runs again and now requests the camera
                    // permission with code 1 if needed.
                    takePhoto();
                }
                return;
            case 0: //storage permission for importing items
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importImages();
                }
                return;
            case 1: //camera permission for adding an item
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    takePhoto();
                }
                return;

            case 2: //camera permission for the color scan
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startColorScan(this.getBaseContext());
                }
                return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Handles the sticky item-add status: 0 shows the loading indicator, 1 hides it and may ask
     * for an app rating. The event is removed once handled so it is not delivered again on the
     * next registration.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onItemAddStatusEvent(ItemAddStatusEvent event) {
        if(event != null) {
            org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(event);
            switch (event.value) {
                case 0: //item add started
                    loadingPanel.setVisibility(View.VISIBLE);
                    break;
                case 1: //item add completed
                    loadingPanel.setVisibility(View.INVISIBLE);

                    int clothesCount = ClosetItem.getItemCount(this);
                    final SharedPreferences sharedPref = getSharedPreferences("com.aldevel.app.freecloset", Context.MODE_PRIVATE);
                    // A positive value is a countdown of completed additions before the prompt is
                    // shown again.
                    int reviewRequest = sharedPref.getInt("APP_REVIEW_REQUEST", 0); //Default 0 means initial state, -1 means never ask again

                    if(reviewRequest >= 0) {
                        // With no stored date the default of -1 lets the date check pass.
                        long reviewDate = sharedPref.getLong("APP_REVIEW_DATE", -1);
                        long currentDate = Calendar.getInstance().getTimeInMillis();
                        if(currentDate >= reviewDate) {
                            //Ask for an app review only 3 days after the first install
                            long installDate;
                            try {
                                PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                                installDate = pInfo.firstInstallTime;
                            } catch (PackageManager.NameNotFoundException e) {
                                // If the install time cannot be read, the current time is used, so
                                // the three-day check fails and no prompt is shown.
                                installDate = Calendar.getInstance().getTimeInMillis();
                            }

                            // 259200000 ms is 3 × 24 × 60 × 60 × 1000, three days.
                            if (currentDate - installDate >= 259200000L) {
                                // With at least 50 items, a countdown of 10 is reduced by one on
                                // each completed addition; after 10 such events it reaches 0 and
                                // the next one shows the prompt.
                                if (clothesCount >= 50 && reviewRequest > 0) {
                                    sharedPref.edit().putInt("APP_REVIEW_REQUEST", reviewRequest - 1).apply();
                                } else if (clothesCount >= 50 && reviewRequest == 0) {
                                    // The prompt is shown only with at least 50 items and the
                                    // counter at 0; its three buttons and cancel decide what
                                    // APP_REVIEW_REQUEST becomes.
                                    Bundle bundle = new Bundle();
                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rate_app");
                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "prompt");
                                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                                    builder.setTitle(R.string.rate_prompt_title)
                                            .setMessage(R.string.rate_prompt_message)
                                            .setPositiveButton(R.string.rate_prompt_positive, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Accepting stops all further prompts and opens the
                                                    // store page, falling back to the web link when no
                                                    // app can open it.
                                                    sharedPref.edit().putInt("APP_REVIEW_REQUEST", -1).apply();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rate_app");
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "accept");
                                                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                                    Uri uri = Uri.parse(getResources().getString(R.string.rate_prompt_app_link) +
                                                            getPackageName());
                                                    Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);
                                                    try {
                                                        startActivity(rateAppIntent);
                                                    } catch (ActivityNotFoundException e) {
                                                        //Alternate option - open web link when google play store app not found
                                                        Uri webUri = Uri.parse(getResources().getString(R.string.rate_prompt_web_link) + getPackageName());
                                                        Intent rateAppWebIntent = new Intent(Intent.ACTION_VIEW, webUri);
                                                        startActivity(rateAppWebIntent);
                                                    }
                                                }
                                            })
                                            .setNegativeButton(R.string.rate_prompt_negative, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Declining also stops further prompts and opens the
                                                    // feedback report instead.
                                                    sharedPref.edit().putInt("APP_REVIEW_REQUEST", -1).apply();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rate_app");
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "feedback");
                                                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                                                    ErrorReporter.sendReport(getBaseContext(), "Report Bug | Feedback",
                                                            "Write the details here...");
                                                }
                                            })
                                            .setNeutralButton(R.string.rate_prompt_neutral, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The neutral button restarts the countdown at 10
                                                    // completed additions.
                                                    sharedPref.edit().putInt("APP_REVIEW_REQUEST", 10).apply();
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rate_app");
                                                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dismiss");
                                                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                                }
                                            });

                                    DialogInterface.OnCancelListener listener = new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            // Dismissing the dialog without a button also restarts
                                            // the countdown at 10.
                                            sharedPref.edit().putInt("APP_REVIEW_REQUEST", 10).apply();

                                            Bundle bundle = new Bundle();
                                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "rate_app");
                                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "dismiss_auto");
                                            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                                        }
                                    };

                                    builder.setOnCancelListener(listener);

                                    builder.show();
                                }
                            }
                        }

                    }
                    break;
            }
        }
    }

    /**
     * Receives the import task's sticky ValueHolder and shows the closet filtered to the imported
     * category. If any image failed, a dialog offers to send the last stored error message.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onImportCompletedEvent(ValueHolder selectedCat) {
        if(selectedCat != null) {
            // Removing the sticky event keeps it from being handled again on the next onResume
            // registration.
            org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(selectedCat);

            //Show the imports
            closetFilter = new ClosetFilter();
            // The filter's category is replaced with one for the imported id titled "Imported",
            // with a parent category of -1, so the closet title and filter show just the import.
            closetFilter.clear();
            //Set the category in filter to selected category
            closetFilter.category = new Category(selectedCat.categoryId, "Imported", -1, new Category(-1, "", -1));

            onCategoryFilterChanged(closetFilter);
            Toast toast = Toast.makeText(this, R.string.toast_message_items_imported_success, Toast.LENGTH_LONG);
            toast.show();

            //Clear this value so that if you choose go to import dialog again, it will not automatically preselect
            importCategoryId = 0;

            // A null error message is replaced by an empty string before it is captured in the
            // send handler.
            if(importError != null) {
                final String errorMessage = importError.getMessage() != null? importError.getMessage(): "";
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle("Few imports failed")
                        .setMessage("Would you like to send the error details to the developer?")
                        .setPositiveButton("Send", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ErrorReporter.sendReport(getBaseContext(), "Error while importing images",
                                        errorMessage);
                            }
                        });

                builder.setNegativeButton("Ignore", null);
                builder.show();
            }
            // The error is cleared so the next import starts with no stored failure.
            importError = null;
        }
    }

    /**
     * Removes the sticky outfit-added event and, when the stored outfit count is exactly 1, shows
     * the first-outfit hint.
     */
    @org.greenrobot.eventbus.Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onOutfitAddedEvent(OutfitAddedEvent event) {
        if(event != null) {
            org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(event);

            int outfitCount = Outfit.getOutfitCount(this);
            if(outfitCount == 1) { //Show a hint after the first outfit was added
                Toast tst = Toast.makeText(this, R.string.toast_message_first_outfit, Toast.LENGTH_LONG);
                tst.show();
            }
        }
    }
    //endregion

    //region Inner Classes / Nested Classes
    public static final class MenuState {
        /**
         * Screen code: 0 category grid, 1 closet list, 2 search, 4 calendar, 6 color, 7 outfits, 8
         * packing, 9 statistics; it is saved in onSaveInstanceState and read back in onCreate.
         */
        public int fragmentState = 0;
        public boolean selectVisible = false;
        public boolean removeFilterVisible = false;
        public boolean categoryShown = false;
        public boolean editCategoryVisible = false;
        public boolean filterCategoryVisible = false;
        public boolean filterColorVisible = false;
        public boolean searchVisible = false;
        public boolean editOutfitCategoryVisible = false;
        public boolean addCollectionVisible = false;
        public boolean importVisible = false;
        public boolean calendarVisible = false;
        public boolean colorThresholdVisible = false;
        public boolean showAllOutfitsVisible = false;
        public boolean startOutfitVisible = false;

        /**
         * Owning activity, used to end selection mode, set the title and invalidate the menu.
         */
        MainActivity activity;
        public MenuState(MainActivity activity) {
            this.activity = activity;
        }

        /**
         * Resets every visibility flag so each state in setFragmentState starts from all items
         * hidden.
         */
        private void clearFlags() {
            selectVisible = false;
            removeFilterVisible = false;
            categoryShown = false;
            editCategoryVisible = false;
            filterCategoryVisible = false;
            filterColorVisible = false;
            editOutfitCategoryVisible = false;
            addCollectionVisible = false;
            searchVisible = false;
            importVisible = false;
            calendarVisible = false;
            colorThresholdVisible = false;
            showAllOutfitsVisible = false;
            startOutfitVisible = false;

        }

        /**
         * Records which screen is shown, sets the menu flags and title for it, and rebuilds the
         * menu. Selection mode is ended first, so changing screens always drops the current
         * selection.
         */
        public final void setFragmentState(int state) {
            //Make sure if selection mode is on, turn it off
            if(activity.selectionMode) {
                activity.toggleSelectionMode();
            }
            // Each case starts from clearFlags; state 1 sets no title because its callers set it
            // from the filter summary.
            switch(state) {
                case 1: //closet
                    clearFlags();
                    selectVisible = true;
                    removeFilterVisible = false;
                    filterCategoryVisible = true;
                    filterColorVisible = true;
                    searchVisible = true;
                    importVisible = true;
                    calendarVisible = true;
                    break;
                case 0: //category
                    clearFlags();
                    removeFilterVisible = true;
                    categoryShown = true;
                    editCategoryVisible = true;
                    filterColorVisible = true;
                    searchVisible = true;
                    activity.setTitle(R.string.title_fragment_category);
                    break;
                case 2: //search
                    clearFlags();
                    removeFilterVisible = true;
                    filterColorVisible = true;
                    filterCategoryVisible = true;
                    searchVisible = true;
                    // The title shows the filter's category text, or the search-by-color string
                    // when there is no filter.
                    activity.setTitle(activity.closetFilter != null?activity.closetFilter.category.toString(): activity.getResources().getString(R.string.action_search_color));
                    break;
                case 4: //calendar
                    clearFlags();
                    activity.setTitle(R.string.title_fragment_calendar);
                    break;
                case 8: //packing collections
                    clearFlags();
                    addCollectionVisible = true;
                    activity.setTitle(R.string.title_fragment_packing);
                    break;
                case 7: //outfits
                    clearFlags();
                    editOutfitCategoryVisible = true;
                    showAllOutfitsVisible = true;
                    startOutfitVisible = true;
                    activity.setTitle(R.string.title_fragment_outits);
                    break;
                case 6: //color
                    clearFlags();
                    removeFilterVisible = true;
                    filterCategoryVisible = true;
                    searchVisible = true;
                    colorThresholdVisible = true;
                    activity.setTitle(R.string.title_fragment_color);
                    break;
                case 9: //stats
                    clearFlags();
                    activity.setTitle(R.string.activity_title_style_stats);
                    break;
                // An unknown code hides every item and keeps the current title.
                default:
                    clearFlags();
                    break;
            }
            // The code is stored even when unknown, so it is saved and restored as given.
            fragmentState = state;
            activity.invalidateOptionsMenu();
        }
    }

    /**
     * Imports picked images in the background as closet items of one category. It shows a toast
     * and notification before starting, updates the notification per image, and on completion
     * posts a sticky ValueHolder that onImportCompletedEvent turns into a filtered closet view.
     */
    public final class ImportImagesTask extends AsyncTask {
        /**
         * Category captured when the task was created, so later changes to importCategoryId do not
         * affect a running import.
         */
        int categoryId = 0;
        /**
         * Progress counters for the notification; written on the background thread during the
         * import.
         */
        int totalCount = 0, importedCount = 0, failedCount = 0;

        /**
         * Shows the current import progress in the notification bar
         */
        private void showImportProgress() {
            // Updates the same import notification with the current counters; the last argument
            // marks whether the import has finished.
            ImportNotifier.showImportNotification(getBaseContext(), "Import in Progress",
                    totalCount, importedCount, failedCount, false);
        }

        public ImportImagesTask(int categoryId) {
            this.categoryId = categoryId;
        }

        @Override
        protected void onPreExecute () {
            // Runs on the main thread before the background work, so the loading indicator is
            // visible from the start.
            Toast toast = Toast.makeText(getBaseContext(), "Stating Import. View the Import progress from the notification bar", Toast.LENGTH_LONG);
            toast.show();

            ImportNotifier.showImportNotification(getBaseContext(), "Starting Import",
                    totalCount, importedCount, failedCount, false);
            loadingPanel.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] uris) {
            // The cast works because execute is called with the Uri array itself as its varargs
            // array.
            return importUris((Uri[])uris);
        }

        @Override
        protected void onProgressUpdate (Object[] progress) {
            showImportProgress();
        }

        /**
         * Imports the images at the given Uris as closet items of the task's category
         * @param uris
         * @return null
         */
        private ClosetFilter importUris(Uri ... uris) {
            // The total is the number of picked Uris; images skipped because their bitmap is null
            // count neither as imported nor failed, so the two counts can add up to less.
            if(uris != null) {
                totalCount = uris.length;
            }

            for(Uri uri: uris) {
                // A cancelled task stops at the next image; already imported items stay.
                if(!isCancelled()) {
                    Bitmap bmp = null;
                    try {
                        bmp = ImageUtils.loadScaledBitmap(getBaseContext(), uri);
                        // Each image is scaled, saved as WebP under a new file name, given its
                        // dominant color and a thumbnail, and added with a fresh UUID to the
                        // task's category.
                        if (bmp != null) {
                            File imageFile = ImageUtils.createImageFile(getBaseContext());
                            ImageUtils.saveBitmapAsWebp(getBaseContext(), bmp, imageFile.getName());

                            int color = ImageUtils.getDominantColor(bmp);
                            // If the saved file is missing, an IOException is thrown so the image
                            // is counted as failed.
                            if (imageFile.exists()) {
                                ClosetItem item = new ClosetItem(-1, null, imageFile.getName(),
                                        ImageUtils.createThumbnail(getBaseContext(), imageFile.getName()),
                                        color, 0);
                                item.categoryId = categoryId;
                                item.uuid = UUID.randomUUID().toString(); //This is a new imported item with no previous cross platform id
                                ClosetItem.addItem(getContentResolver(), item);
                                importedCount++;
                                showImportProgress();
                            } else {
                                throw new IOException("expected image file doesn't exist: " +
                                        imageFile.getName());
                            }
                        }
                    } catch (Exception e) {
                        // A failure with one image does not stop the rest; only the count and the
                        // latest exception are kept.
                        failedCount++;
                        importError = e;
                    } finally {
                        // The bitmap is recycled whether the image succeeded or failed, freeing
                        // its memory before the next one is loaded.
                        if (bmp != null) bmp.recycle();
                    }
                } else {
                    break;
                }
            }

            // The result is not used; the completion is reported through onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Object obj) {
            // Runs on the main thread after all images are processed or the loop stopped, and
            // sends the final notification with the finished flag set.
            loadingPanel.setVisibility(View.INVISIBLE);
            ImportNotifier.showImportNotification(getBaseContext(), "Import Completed",
                    totalCount, importedCount, failedCount, true);

            // Posted sticky so the completion is still delivered if the activity is paused, once
            // onResume registers again.
            org.greenrobot.eventbus.EventBus.getDefault().postSticky(new ValueHolder(categoryId));
        }
    }

    /**
     * Deletes the image files of closet items whose rows were already removed, on a background
     * thread.
     */
    public final class DeleteFilesTask extends AsyncTask {

        @Override
        protected final Object doInBackground(Object[] closetItems) {
            // The cast works because the delete handler passes a ClosetItem array directly to
            // execute.
            ClosetItem items[] = (ClosetItem[]) closetItems;
            ImageUtils.deleteItemImages(getBaseContext(), Arrays.asList(items));
            return true;
        }
    }
    //endregion
}
