/*
 * Shows a filterable list of shop products and opens a detail screen for the product the user
 * picks. onCreate reads the API base URL from preferences into one shared ShopFilter, asks the API
 * for price-range options in the background, and installs a ShopProductsFragment built from the
 * filter's fetch URL. The search, price-range and sort actions each change that same filter and
 * then give the fragment the new URL through setShoppingUrl. Between onStart and onStop the
 * activity is on the default EventBus, so fetch-started and fetch-finished events show and hide a
 * loading panel.
 */
package com.aldevel.app.yourcloset.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.ShopProductsFragment;
import com.aldevel.app.yourcloset.event.FetchingShoppingDataEvent;
import com.aldevel.app.yourcloset.event.ReceivedShoppingDataEvent;
import com.aldevel.app.yourcloset.model.ShopFilter;
import com.aldevel.app.yourcloset.model.ShopProduct;
import com.aldevel.app.yourcloset.storage.ImageLoaderHolder;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingActivity extends AppCompatActivity implements ShopProductsFragment.OnShopProductSelectedListener {


    private FirebaseAnalytics analytics;
    private com.android.volley.RequestQueue requestQueue;
    /**
     * The single filter that every handler changes; each URL given to the fragment comes from its
     * getProductFetchUrl().
     */
    ShopFilter filter = new ShopFilter();
    ShopProductsFragment productFragment;
    View loadingPanel;
    /**
     * Set in onCreateOptionsMenu and read later by the query-change listener.
     */
    SearchView searchView;


    @Override
    public final void onShopProductSelected(ShopProduct item) {

        // Logs the selection, turning the id into a string by concatenation, before opening the
        // detail screen.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "view_shopping_item");
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "" + item.id);
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

        // Passes six product fields as extras under string keys, which ShopProductActivity must
        // read under the same names.
        Intent intent = new Intent(this, ShopProductActivity.class);
        intent.putExtra("shop_product_id", item.id);
        intent.putExtra("shop_product_image_url", item.originalImageUrl);
        intent.putExtra("shop_click_url", item.clickUrl);
        intent.putExtra("shop_product_brand", item.brand);
        intent.putExtra("shop_product_name", item.name);
        intent.putExtra("shop_price_label", item.priceLabel);
        startActivity(intent);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shopping);

        analytics = FirebaseAnalytics.getInstance(this);

        // The up arrow is handled in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        requestQueue = ImageLoaderHolder.getInstance(getApplicationContext()).getRequestQueue();

        // A saved "shop_api_url" preference replaces the filter's default apiUrl, which stays when
        // the key is absent. This must run before the histogram request and the fragment URL are
        // built, because both use apiUrl.
        filter.apiUrl = PreferenceManager.getDefaultSharedPreferences(this).getString("shop_api_url", filter.apiUrl);
        // Load the price ranges that can be offered in the price filter
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(
                filter.apiUrl + "/products/histogram?pid=YOUR_SHOPSTYLE_PID&filters=Price",
                new com.android.volley.Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {


                        try {
                            // LinkedHashMap keeps the histogram's order, so the dialog lists
                            // ranges as the API returns them. A repeated name overwrites its id
                            // but keeps its first position.
                            Map<String, String> priceRangeMap = new LinkedHashMap<>();
                            JSONArray jsonArray = response.getJSONArray("priceHistogram");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                try {
                                    // An entry missing "name" or "id" is skipped on its own. A
                                    // response with no "priceHistogram" array is dropped by the
                                    // outer catch.
                                    JSONObject obj = jsonArray.getJSONObject(i);
                                    priceRangeMap.put(obj.getString("name"), obj.getString("id"));
                                } catch (JSONException e) {
                                }
                            }
                            // Only a non-empty result replaces the ranges, so an empty or
                            // unparsable histogram leaves the filter's existing ranges in place.
                            if (priceRangeMap.size() > 0){
                                filter.setPriceRangeMap(priceRangeMap);
                            }

                        } catch (JSONException e) {

                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            // Network errors are ignored, and the price dialog then shows whatever ranges the
            // filter already holds.
            @Override
            public void onErrorResponse(com.android.volley.VolleyError error) {


            }
        });

        // The request runs asynchronously, and the fragment below is created without waiting for
        // it, so price ranges can arrive after the list is shown.
        requestQueue.add(request);

        loadingPanel = findViewById(R.id.loadingPanel);

        productFragment = ShopProductsFragment.newInstance(filter.getProductFetchUrl());
        final android.support.v4.app.FragmentManager fm = getSupportFragmentManager();
        // Popping the whole back stack (null name, inclusive) before the replace leaves only this
        // fragment in content_frame.
        if (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack((String) null, android.support.v4.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        fm.beginTransaction().setReorderingAllowed(true).replace(R.id.content_frame, productFragment).commit();



    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_shopping, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchItem = menu.findItem(R.id.action_shop_search);
        searchView = (SearchView) searchItem.getActionView();

        // Links the search view to the searchable configuration of this activity.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Sets the filter text and reloads the list. Returning true marks the query as
            // handled, so SearchView does not start its default search intent.
            @Override
            public boolean onQueryTextSubmit(String query) {
                Bundle bundle = new Bundle();
                bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shop_text_search");
                bundle.putString(FirebaseAnalytics.Param.ITEM_ID, query);
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                filter.setFilterText(query);
                productFragment.setShoppingUrl(filter.getProductFetchUrl());

                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the search text resets the product list
                if (!searchView.isIconified()) {
                    // Reacts only while the search view is expanded and the text is empty. For
                    // example, deleting "dress" down to "" sets the filter text to null and
                    // reloads without a text filter.
                    if (TextUtils.isEmpty(newText)) {
                        filter.setFilterText(null);
                        productFragment.setShoppingUrl(filter.getProductFetchUrl());
                    }
                }

                return true;
            }
        });
        return true;
    }


    /**
     * MAIN thread mode lets the view change safely even when a fetch posts from a background
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFetchingShoppingData(FetchingShoppingDataEvent event) {
        if (loadingPanel != null) {
            loadingPanel.setVisibility(View.VISIBLE);
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivedShoppingData(ReceivedShoppingDataEvent event) {
        if (loadingPanel != null) {
            // INVISIBLE hides the panel but keeps its layout space.
            loadingPanel.setVisibility(View.INVISIBLE);
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_shop_search) {
            return true;
        } else if (id == R.id.action_price_range) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shop_price_range");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "started");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle(R.string.dialog_title_select_price_range);
            // setMultiChoiceItems pairs these two arrays by index, so the filter must return them
            // with the same length and order.
            String[] priceList = filter.getPriceList();
            boolean[] selectedPriceRange = filter.getSelectedPriceRange();
            // Multi-choice list of price ranges with the current selection checked
            builder.setMultiChoiceItems(priceList, selectedPriceRange,
                    new DialogInterface.OnMultiChoiceClickListener() {
                // Left empty because checked states are read from the list view only when Apply is
                // pressed, so Cancel discards any toggling.
                @Override
                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                }
            });
            builder.setPositiveButton(R.string.dialog_button_apply, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The checked positions match indices of priceList, and the filter
                            // turns them into its selected ranges.
                            SparseBooleanArray selectedItem = ((AlertDialog) dialogInterface).getListView().getCheckedItemPositions();
                            filter.setSelectedPriceRange(selectedItem);
                            productFragment.setShoppingUrl(filter.getProductFetchUrl());
                        }
                    })
                    .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    }).show();
            return true;
        } else if (id == R.id.action_sort_products) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shop_sort_products");
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "started");
            analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Sort items by");
            // Single-choice list of sort types with the current one checked
            builder.setSingleChoiceItems(R.array.shop_sort_types, filter.sortTypeId,
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    filter.setSortTypeId(i);
                    dialogInterface.dismiss();
                    productFragment.setShoppingUrl(filter.getProductFetchUrl());
                }
            });
            builder.show();
            return true;
        }

        // Returning false reports any other item as not consumed.
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration starts here and is undone in onStop, so loading events change the panel
        // only while the activity is started. These calls must stay paired, because EventBus
        // rejects a second register of the same subscriber.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }


}
