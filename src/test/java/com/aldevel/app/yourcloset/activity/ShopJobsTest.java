/*
 * Drives the shop screens under Robolectric against a local ShopStyleServer whose API URL each
 * test writes into the default shared preferences before any activity is built, so
 * ShoppingActivity sends its requests there. Each test enters the shop through MainActivity's
 * bottom navigation and waits for the product grid to fill. It then drives search, sort and price
 * dialogs through shadow menu clicks and reads the results from the grid's bound view holders. One
 * test carries a product through AddEditItemActivity and EditItemCategoryActivity into the content
 * provider; another stops the server to watch failed requests.
 */
package com.aldevel.app.yourcloset.activity;

import static com.aldevel.app.yourcloset.AppFixture.settle;
import static com.aldevel.app.yourcloset.AppFixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.AppFixture;
import com.aldevel.app.yourcloset.model.Category;
import com.aldevel.app.yourcloset.servers.ShopStyleServer;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.storage.ImageLoaderHolder;
import com.aldevel.app.yourcloset.view.adapter.ShopAdapter;
import com.android.volley.RequestQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/** J10 and J11: the shop screens against the ShopStyle stand-in, and a shop product added to the closet. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShopJobsTest {
    /**
     * Started anew in startServer and stopped in stopServer, so each test gets its own server.
     */
    private ShopStyleServer server;

    @Before
    public void startServer() throws Exception {
        server = ShopStyleServer.start();
        // commit writes synchronously, so the URL is already stored when openShop builds
        // ShoppingActivity.
        PreferenceManager.getDefaultSharedPreferences(AppFixture.app()).edit()
                .putString("shop_api_url", server.apiUrl()).commit();
    }

    @After
    public void stopServer() {
        // settle returns before the server is stopped, so the server is still up while it runs.
        settle();
        server.stop();
    }

    @Test
    public void shopSearchesSortsFiltersPricesAndOpensAProduct() throws Exception {
        ShoppingActivity shop = openShop();
        // Only the first page has been waited for, yet the adapter reports 60 rows, so its count
        // is not just the rows fetched so far.
        assertEquals(60, list(shop).getAdapter().getItemCount());
        assertEquals(names("Classic Crew Neck T-Shirt", "Red Wrap Dress", "Slim Fit Stretch Jeans"),
                shown(shop).subList(0, 3)); // most popular first
        list(shop).scrollToPosition(55); // the second page of 50 loads when its rows show
        // Scrolling alone does not bind the new rows at once, so this polls until a second-page
        // name appears.
        waitFor(() -> shown(shop).contains("Jersey Cardigan"));

        shop.searchView.setIconified(false);
        shop.searchView.setQuery("dress", true);
        // The panel shows as soon as the query is submitted, before any response arrives.
        assertEquals(View.VISIBLE, shop.loadingPanel.getVisibility());
        waitForList(shop);
        assertEquals(View.INVISIBLE, shop.loadingPanel.getVisibility());
        assertEquals(names("Red Wrap Dress", "Little Black Dress", "Denim Shirt Dress", "Floral Midi Dress",
                "Knit Sweater Dress", "Silk Slip Dress"), shown(shop));

        shadowOf(shop).clickMenuItem(R.id.action_sort_products);
        // Row 2 of the sort dialog; the expected order that follows is by ascending price.
        pick((AlertDialog) ShadowDialog.getLatestDialog(), 2); // Price (low to high)
        waitForList(shop);
        assertEquals(names("Knit Sweater Dress", "Floral Midi Dress", "Denim Shirt Dress", "Red Wrap Dress",
                "Little Black Dress", "Silk Slip Dress"), shown(shop));

        shadowOf(shop).clickMenuItem(R.id.action_price_range);
        AlertDialog ranges = (AlertDialog) ShadowDialog.getLatestDialog();
        // The labels come from shop.filter, which openShop already waited to be filled.
        assertArrayEquals(new String[]{"$0 - $25", "$25 - $50", "$50 - $100", "$100 - $200", "$200 and up"},
                shop.filter.getPriceList());
        // Two rows are ticked in the same dialog, so the price filter takes several ranges; the
        // positive button then applies them, and idling the looper runs its handler before the
        // wait.
        pick(ranges, 2);
        pick(ranges, 4);
        ranges.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        waitForList(shop);
        assertEquals(names("Knit Sweater Dress", "Floral Midi Dress", "Denim Shirt Dress", "Little Black Dress",
                "Silk Slip Dress"), shown(shop));

        // The index counts laid-out cells, so 3 here is Little Black Dress in the filtered grid
        // above.
        ShopProductActivity product = openProduct(shop, 3);
        assertEquals("Mistral", product.getTitle().toString());
        assertEquals("Little Black Dress", product.nameView.getText().toString());
        assertEquals("$215.00", product.priceView.getText().toString());
        assertEquals(240, product.productBitmap.getWidth());
        // A single pixel sampled at (120, 150) checks that the downloaded image was decoded and
        // not just sized.
        assertEquals(Color.parseColor("#151515"), product.productBitmap.getPixel(120, 150));

        product.checkInfoButton.performClick();
        Intent site = shadowOf(product).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        // The retailer link is the API URL with "/api/v2" removed, followed by the visit path and
        // the product id 1006.
        assertEquals(server.apiUrl().replace("/api/v2", "") + "/action/apiVisitRetailer?id=1006&pid=YOUR_SHOPSTYLE_PID",
                site.getDataString());
    }

    @Test
    public void addToClosetSavesTheProductImageAsANewItem() throws Exception {
        ShoppingActivity shop = openShop();
        // Index 1 of the unsearched, most-popular grid is the second name asserted in the first
        // test.
        ShopProductActivity product = openProduct(shop, 1); // Red Wrap Dress
        product.addToClosetButton.performClick();
        Intent add = shadowOf(product).getNextStartedActivity();
        assertEquals("ADD", add.getStringExtra("action"));
        String image = add.getStringExtra("image_location");
        // image_location is a name relative to the app's external files directory, and the saved
        // file must be non-empty.
        assertTrue(new File(product.getExternalFilesDir(null), image).length() > 0);

        AddEditItemActivity editor = Robolectric.buildActivity(AddEditItemActivity.class, add).setup().get();
        // The editor loads the bitmap asynchronously, so saving before it is set would have
        // nothing to store.
        waitFor(() -> editor.bitmap != null);
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Saving first asks for a category: the picker is started for a result, built here by
        // hand, and its result is fed back to the editor.
        Intent pick = shadowOf(editor).getNextStartedActivityForResult().intent;
        EditItemCategoryActivity picker = Robolectric.buildActivity(EditItemCategoryActivity.class, pick).setup().get();
        tapCategory(picker, "Dresses", "Cocktail Dresses");
        shadowOf(editor).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        waitFor(editor::isFinishing);

        Cursor c = AppFixture.app().getContentResolver().query(ClosetContentProvider.itemUri,
                new String[]{"caption", "image_location", "thumbnail_location"}, "category_id = ?",
                new String[]{"" + AppFixture.categoryId("Cocktail Dresses")}, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        // The caption column holds a colour as a decimal integer string.
        int color = Integer.parseInt(c.getString(0));
        // The summed distance over the red, green and blue channels must stay under 12, allowing
        // small sampling differences.
        assertTrue(Math.abs(Color.red(color) - 0xc0) + Math.abs(Color.green(color) - 0x28)
                + Math.abs(Color.blue(color) - 0x2d) < 12); // the product's colour
        assertEquals(image, c.getString(1));
        assertTrue(new File(editor.getExternalFilesDir(null), c.getString(2)).length() > 0);
        c.close();
    }

    /** J10 with the shop out of reach: a failed page is not asked for again and again; a failed search ends loading. */
    @Test
    public void shopOutOfReachAsksForAFailedPageOnceAndEndsLoading() throws Exception {
        ShoppingActivity shop = openShop();
        server.stop();
        AtomicInteger queued = new AtomicInteger(), finished = new AtomicInteger();
        // Counts queued and finished requests on the queue the shop uses, so a repeated request
        // for the failed page shows up in queued.
        RequestQueue.RequestEventListener count = (request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) queued.incrementAndGet();
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) finished.incrementAndGet();
        };
        // The queue comes from ImageLoaderHolder.getInstance, so the listener is removed in
        // finally to keep it out of later work on that queue.
        RequestQueue requests = ImageLoaderHolder.getInstance(shop).getRequestQueue();
        requests.addRequestEventListener(count);
        try {
            list(shop).scrollToPosition(55); // the second page of 50 is asked for, and fails
            waitFor(() -> finished.get() > 0);
            // One second of main-looper time lets any re-request scheduled after the failure get
            // queued before the count is checked.
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            // One queue event: the failed second page was asked for once and not again.
            assertEquals(1, queued.get());
        } finally {
            requests.removeRequestEventListener(count);
        }

        shop.searchView.setIconified(false);
        shop.searchView.setQuery("dress", true);
        assertEquals(View.VISIBLE, shop.loadingPanel.getVisibility());
        // With no server, loading must still end, and the failure is reported by a toast.
        waitFor(() -> shop.loadingPanel.getVisibility() == View.INVISIBLE);
        assertEquals("Something went wrong", ShadowToast.getTextOfLatestToast());
    }

    /** Opens the shop from the bottom navigation and waits for its first page. */
    private static ShoppingActivity openShop() throws Exception {
        MainActivity main = AppFixture.startMain();
        AppFixture.tapNav(main, R.id.nav_shop);
        Intent intent = shadowOf(main).getNextStartedActivity();
        ShoppingActivity shop = Robolectric.buildActivity(ShoppingActivity.class, intent).setup().get();
        waitForList(shop);
        // The price dialog reads this list, so the shop is only returned once it exists.
        waitFor(() -> shop.filter.getPriceList() != null);
        return shop;
    }

    private static ShopProductActivity openProduct(ShoppingActivity shop, int position) throws Exception {
        // getChildAt counts laid-out cells, not adapter positions; the click starts
        // ShopProductActivity, which is built from the recorded intent.
        list(shop).getChildAt(position).performClick();
        Intent intent = shadowOf(shop).getNextStartedActivity();
        ShopProductActivity product = Robolectric.buildActivity(ShopProductActivity.class, intent).setup().get();
        waitFor(() -> product.productBitmap != null);
        // The panel is hidden by the time the bitmap is set.
        assertEquals(View.INVISIBLE, product.loadingPanel.getVisibility());
        return product;
    }

    private static RecyclerView list(ShoppingActivity shop) {
        // The product fragment's root view is the grid itself.
        return (RecyclerView) shop.productFragment.getView();
    }

    /** Waits until the current adapter has its first page and the grid shows it. */
    private static void waitForList(ShoppingActivity shop) throws Exception {
        // The last check makes sure the first cell has been bound by the current adapter, not only
        // laid out, so a grid still empty after a search does not pass.
        waitFor(() -> list(shop).getAdapter().getItemCount() > 0 && list(shop).getChildCount() > 0
                && ((ShopAdapter.ShopViewHolder) list(shop).getChildViewHolder(list(shop).getChildAt(0))).product != null);
    }

    /** Names of the products in the grid's laid-out cells, in order. */
    private static List<String> shown(ShoppingActivity shop) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(shop);
        for (int i = 0; i < list.getChildCount(); i++) {
            ShopAdapter.ShopViewHolder holder = (ShopAdapter.ShopViewHolder) list.getChildViewHolder(list.getChildAt(i));
            // Every call to shown also checks that each cell's price text matches its product's
            // priceLabel.
            assertEquals(holder.product.priceLabel, ((TextView) holder.root.findViewById(R.id.product_price)).getText());
            names.add(holder.product.name);
        }
        return names;
    }

    private static List<String> names(String... names) {
        List<String> list = new ArrayList<>();
        for (String n : names) list.add(n);
        return list;
    }

    /** Taps a row of a dialog's choice list. */
    private static void pick(AlertDialog dialog, int position) {
        ListView rows = dialog.getListView();
        // performItemClick needs a row view, so one is made from the list's adapter; the position
        // doubles as the row id.
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        // Runs the dialog's click listener before the caller goes on.
        ShadowLooper.idleMainLooper();
    }

    /** Taps a subcategory in the category picker's tree. */
    private static void tapCategory(EditItemCategoryActivity picker, String parent, String child) {
        ExpandableListView tree = (ExpandableListView) picker.findViewById(R.id.expandableListView);
        for (int g = 0; g < tree.getExpandableListAdapter().getGroupCount(); g++) {
            // Groups are matched by Category.name; other groups are skipped.
            if (!parent.equals(((Category) tree.getExpandableListAdapter().getGroup(g)).name)) continue;
            // The group is expanded first so its children have positions in the flat list.
            tree.expandGroup(g);
            for (int c = 0; c < tree.getExpandableListAdapter().getChildrenCount(g); c++) {
                if (child.equals(((Category) tree.getExpandableListAdapter().getChild(g, c)).name)) {
                    // performItemClick takes a flat list position, so the packed child position is
                    // converted.
                    int flat = tree.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
                    tree.performItemClick(null, flat, tree.getExpandableListAdapter().getChildId(g, c));
                    return;
                }
            }
        }
        // Reached when no matching parent holds the child, or the parent itself is absent.
        throw new AssertionError("no category " + child);
    }
}
