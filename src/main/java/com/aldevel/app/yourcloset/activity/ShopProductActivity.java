/*
 * Shows one shop product from intent extras: brand as title, name, price and an image fetched with
 * Volley. Add-to-closet saves the loaded image as a JPEG in a new image file and opens the item
 * editor in add mode with that file's name. Check-info opens the product's click URL in a browser.
 * Both buttons log a select-content analytics event with the product id, and long presses show a
 * hint toast. productBitmap, set by the image callback, links the fetch to the add-to-closet
 * button.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.storage.ImageLoaderHolder;

import java.io.File;
import java.io.IOException;

public class ShopProductActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop_product);

        analytics = FirebaseAnalytics.getInstance(this);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        loadingPanel = findViewById(R.id.loadingPanel);
        nameView = (TextView) findViewById(R.id.product_name);
        priceView = (TextView) findViewById(R.id.product_price_label);
        addToClosetButton = (FloatingActionButton) findViewById(R.id.add_to_closet_button);
        checkInfoButton = (FloatingActionButton) findViewById(R.id.check_info_button);

        // The request queue comes from the app-wide holder, built on the application context.
        requestQueue = ImageLoaderHolder.getInstance(getApplicationContext()).getRequestQueue();
        // -1 marks a missing product id and is checked further down.
        productId = getIntent().getLongExtra("shop_product_id", -1L);
        imageUrl = getIntent().getStringExtra("shop_product_image_url");
        clickUrl = getIntent().getStringExtra("shop_click_url");
        brand = getIntent().getStringExtra("shop_product_brand");
        productName = getIntent().getStringExtra("shop_product_name");
        priceLabel = getIntent().getStringExtra("shop_price_label");

        // Falls back to a generic title when no brand extra is given.
        final String title = brand != null ? brand : getString(R.string.activity_title_view_product);
        setTitle(title);

        nameView.setText(productName);
        priceView.setText(priceLabel);

        addToClosetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click before the image arrives, or after a failed fetch, does nothing because
                // productBitmap is still null.
                if (productBitmap != null) {
                    final Bundle analyticBundle = new Bundle();
                    analyticBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shop_product_closet");
                    analyticBundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(productId));
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticBundle);

                    try {
                        // The JPEG is written to the new file's full path, but only the file name
                        // goes to the editor under "image_location".
                        File imageFile = ImageUtils.createImageFile(ShopProductActivity.this);
                        ImageUtils.saveBitmapAsJpeg(productBitmap, imageFile.getAbsolutePath());

                        Intent addItemIntent = new Intent(ShopProductActivity.this, AddEditItemActivity.class);
                        addItemIntent.putExtra("image_location", imageFile.getName());
                        addItemIntent.putExtra("action", "ADD");
                        startActivity(addItemIntent);
                    } catch (IOException e) {
                        // An IOException from creating or writing the file shows a toast, and the
                        // editor is not opened.
                        Toast.makeText(getBaseContext(), R.string.toast_message_unknown_error, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        addToClosetButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getBaseContext(), R.string.toast_message_add_to_closet, Toast.LENGTH_SHORT).show();
                return true;
            }
        });
        checkInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final Bundle analyticBundle = new Bundle();
                analyticBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "shop_retailer_site");
                analyticBundle.putString(FirebaseAnalytics.Param.ITEM_ID, Long.toString(productId));
                analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, analyticBundle);

                String url = clickUrl;
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }

                Intent goToSiteIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(goToSiteIntent);
            }
        });
        checkInfoButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                Toast.makeText(getBaseContext(), R.string.toast_message_check_into, Toast.LENGTH_SHORT).show();
                return true;
            }
        });


        // finish does not return from onCreate, so the image request below is still built and
        // queued.
        if (productId == -1L) {
            finish();
        }

        productImage = (ImageView) findViewById(R.id.shop_product_image);
        // Max width and height of 0 tell Volley not to downscale. The response arrives on the main
        // thread, so the callbacks can touch views directly.
        com.android.volley.toolbox.ImageRequest request = new com.android.volley.toolbox.ImageRequest(imageUrl,
                new com.android.volley.Response.Listener() {
                    @Override
                    public void onResponse(Object response) {
                        // Cast is needed because the raw Listener type hands back Object. The
                        // bitmap is kept for add-to-closet.
                        Bitmap bitmap = (Bitmap) response;
                        productBitmap = bitmap;
                        productImage.setImageBitmap(bitmap);
                        if (loadingPanel != null) {
                            loadingPanel.setVisibility(View.INVISIBLE);
                        }
                    }
                }, 0, 0, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.ARGB_8888,
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(com.android.volley.VolleyError error) {
                        // On failure the image is cleared and productBitmap stays null, so
                        // add-to-closet does nothing.
                        productImage.setImageDrawable(null);
                        if (loadingPanel != null) {
                            loadingPanel.setVisibility(View.INVISIBLE);
                        }
                    }
                });
        requestQueue.add(request);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_shop_product, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow is handled; other menu items return false.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return false;
        }
    }

    /**
     * All of these are filled in onCreate, except productBitmap, which is set only once the image
     * request succeeds.
     */
    private com.android.volley.RequestQueue requestQueue;
    ImageView productImage;
    Bitmap productBitmap;
    FloatingActionButton addToClosetButton;
    FloatingActionButton checkInfoButton;
    TextView nameView;
    TextView priceView;
    private FirebaseAnalytics analytics;

    View loadingPanel;
    long productId;
    String imageUrl;
    String clickUrl;
    String brand;
    String productName;
    String priceLabel;
}
