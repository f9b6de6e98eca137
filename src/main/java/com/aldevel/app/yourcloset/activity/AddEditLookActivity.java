/*
 * Lets the user compose an outfit by arranging clothing images on one canvas, then saves the
 * composed picture and each item's placement through the closet content provider. onCreate reads
 * the action and ids from the intent and computes the frame size. It then starts one LoadItemTask
 * per item. Each task decodes a downsampled bitmap and computes its transform, and addItem appends
 * the result to the shared items list, whose order is the drawing order. Touches go to tap, pan,
 * rotate and scale detectors, which select an item and change the position, scale and rotation
 * stored on its OutfitItem. saveOutfit asks for a category first when the outfit is new, then runs
 * SaveLookTask to write the image and a batch of provider operations.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model2.IndexHolder;
import com.aldevel.app.yourcloset.event.OutfitAddedEvent;
import com.aldevel.app.yourcloset.event.OutfitsChangedEvent;
import com.aldevel.app.yourcloset.image.AccessGuard;
import com.aldevel.app.yourcloset.image.DisplayUtils;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.model.Outfit;
import com.aldevel.app.yourcloset.model.OutfitItem;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.ItemAdapter;
import com.aldevel.app.yourcloset.view.gesture.PanDetector;
import com.aldevel.app.yourcloset.view.gesture.RotationDetector;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements ItemAdapter.ItemListener so that taps in the preview bar go through the same select
 * logic as taps on the canvas.
 */
public class AddEditLookActivity extends AppCompatActivity implements ItemAdapter.ItemListener {

  /* DECLARED ELEMENTS */
  private ScaleGestureDetector scaleDetector;
  /**
   * TouchHandler feeds every touch event to these four detectors.
   */
  private RotationDetector rotationDetector;
  private PanDetector panDetector;
  private GestureDetector gestureDetector;

  ImageView lookView;
  RecyclerView previewBar;

  /**
   * Layers of the outfit in drawing order, so the last element is drawn on top. Selecting an item
   * moves it to the end, and this order also becomes item_layer_order on save.
   */
  ArrayList<ClothingItem> items = new ArrayList<>();
  /**
   * Only filled in EDIT mode. On save its entries become delete operations, and the item picker
   * result takes an entry back out of it to re-add the item without decoding it again.
   */
  ArrayList<ClothingItem> removedItems = new ArrayList<>();

  LayerDrawable lookDrawable;
  /**
   * Only passed to toArray as a type hint. Whenever the list holds more than one item, toArray
   * allocates a larger array.
   */
  Drawable[] layerArray = new Drawable[1];

  /**
   * Can stay non-null after its selected flag is cleared, for example by saveOutfit, so the
   * handlers check both.
   */
  ClothingItem selectedItem;

  /**
   * Window size minus the action bar height and an 88 dp bottom strip. It is saved as frame_width
   * and frame_height so that a later edit can rescale positions to a different screen.
   */
  Point displaySize;
  public List<OutfitItem> outfitItems;
  public int[] itemIds;
  public String action;
  public Outfit outfit;
  /**
   * Stays -1 when adding, because the intent then carries no outfit id.
   */
  public int outfitId = -1;
  /**
   * -1 means no category has been chosen yet, and saveOutfit opens the category picker in that
   * case.
   */
  int outfitCategoryId = -1;

  /**
   * Each load task takes the next number. Numbers 1 to 4 pick quadrant positions for new items.
   * The counter is never reset, so items added later get random positions.
   */
  AtomicInteger loadCounter = new AtomicInteger(0);

  /**
   * Kept so that a second save cannot start while one is still running.
   */
  private AsyncTask saveTask = null;

  private FirebaseAnalytics analytics;

  /**
   * Sets up the frame and the initial outfit, starts the image loads and wires up the gestures.
   * For an unknown action it returns before any of the loads, gesture handlers or the preview bar
   * are set up.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add_edit_look);

    getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    analytics = FirebaseAnalytics.getInstance(this);

    lookView = (ImageView) findViewById(R.id.look_view);

    // Get the action (ADD, DUP_ADD or EDIT) and item ids
    Intent intent = getIntent();
    action = intent.getStringExtra("action");
    itemIds = intent.getIntArrayExtra("item_id_list");
    outfitId = intent.getIntExtra("outfit_id", -1);

    // Compute the maximum outfit display size
    Point size = new Point();
    getWindowManager().getDefaultDisplay().getSize(size);

    // Get action bar height in pixels
    TypedValue tv = new TypedValue();
    int actionBarHeight = 0;
    if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
      // Converts the theme's action bar size to pixels. It stays 0 if the attribute does not
      // resolve.
      actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
    }

    // Get a static bottom border height
    int bottomBorder = DisplayUtils.dpToPx(88);

    // Apply the border heights
    size.y = size.y - actionBarHeight - bottomBorder;
    // Example: a 1080x1920 window at density 3 with a 168 px action bar gives 1920 - 168 - 264 =
    // 1488, so the frame is 1080x1488.
    displaySize = size;

    // Add outfit items (populates outfitItems and outfit depending on task)
    if ("ADD".equals(action)) {
      // A new outfit starts from a placeholder Outfit with id -1, and its items are loaded by
      // their item ids.
      this.outfitItems = OutfitItem.getOutfitItemsByIds(getContentResolver(), itemIds);
      this.outfit = new Outfit(-1, null, null, null, -1, -1, -1);
    } else if ("EDIT".equals(action) || "DUP_ADD".equals(action)) {
      // DUP_ADD loads an existing outfit's items and placement just like EDIT, but SaveLookTask
      // later inserts it as a new outfit.
      this.outfitItems = OutfitItem.getOutfitItemsByOutfitId(getContentResolver(), outfitId);
      this.outfit = Outfit.getOutfitById(getContentResolver(), outfitId);
    } else {
      // Unknown action
      return;
    }

    // Set up outfit background color
    lookView.setBackgroundColor(this.outfit.backgroundColor);

    // Only ADD places items fresh. EDIT and DUP_ADD rescale the stored positions. loadNumber is
    // taken when each task runs, so it follows execution order, not list order.
    for (OutfitItem i : outfitItems) {
      new LoadItemTask().execute(new LoadParams(this.outfit, i, "ADD".equals(this.action)));
    }

    // Set up the Gesture handlers
    scaleDetector = new ScaleGestureDetector(this, new ScaleHandler());
    rotationDetector = new RotationDetector(new RotationHandler());
    panDetector = new PanDetector(new PanHandler());
    gestureDetector = new GestureDetector(this, new TapGestureListener());

    // Assign the touch listener to the drawing view
    lookView.setOnTouchListener(new TouchHandler());

    // Set up the layout manager to organize items by horizontal bar
    previewBar = (RecyclerView) findViewById(R.id.preview_bar);
    LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
    previewBar.setLayoutManager(manager);

    // Records which action opened the editor.
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "start_edit_outfit");
    bundle.putString("item_id", action);
    analytics.logEvent("select_content", bundle);

  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.menu_add_edit_outfit, menu);
    return true;
  }

  /**
   * Handles save, removing the selected item, adding an item through the closet picker (request
   * 1), changing the background (request 2) and up navigation.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    // Save the outfit
    if (id == R.id.action_save) {
      saveOutfit();
      return true;
    }

    // Remove the selected item from the outfit
    else if (id == R.id.action_remove_item) {
      // Both checks are needed because selectedItem can remain set after it has been deselected.
      if (selectedItem != null && selectedItem.selected) {
        ClothingItem removed = selectedItem;
        // Only an edited outfit already has stored rows to delete. ADD and DUP_ADD insert fresh
        // rows, so for them the item is simply dropped.
        if ("EDIT".equals(action)) {
          removedItems.add(removed);
        }
        items.remove(removed);
        // The adapter is rebuilt with the current list instead of being notified of the change.
        previewBar.setAdapter(new ItemAdapter(AddEditLookActivity.this, items, AddEditLookActivity.this));
        updatePreview();

        Toast.makeText(AddEditLookActivity.this, R.string.toast_message_item_removed,
            Toast.LENGTH_LONG).show();
      } else {
        Toast.makeText(AddEditLookActivity.this, R.string.toast_message_select_item_remove,
            Toast.LENGTH_LONG).show();
      }
      return true;
    }

    else if (id == R.id.action_add_item) {
      // The chosen item id comes back in onActivityResult under request code 1.
      Intent i = new Intent(this, ClosetActivity.class);
      startActivityForResult(i, 1);
      return true;
    }

    // Change the outfit background color
    else if (id == R.id.action_change_background_color) {
      Bundle bundle = new Bundle();
      bundle.putString("content_type", "change_outfit_background");
      bundle.putString("item_id", "from_edit_outfit");
      analytics.logEvent("select_content", bundle);

      // The color picker opens only when AccessGuard.requireAccess returns true. Its result comes
      // back under request code 2.
      if (AccessGuard.requireAccess(this)) {
        Intent i = new Intent(getBaseContext(), BackgroundColorActivity.class);
        i.putExtra("item_color", 0);
        startActivityForResult(i, 2);
      }
      return true;
    }

    // Move back on home button
    else if (id == android.R.id.home) {
      onBackPressed();
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Decodes one item image off the UI thread and computes its working transform. It returns null
   * when the image file is missing, and onPostExecute skips that item.
   */
  public final class LoadItemTask extends AsyncTask {

    @Override
    protected ClothingItem doInBackground(Object[] params) {

      LoadParams loadParams = (LoadParams) params[0];

      // Get outfit item and relevant parameters
      OutfitItem item = loadParams.item;
      boolean added = loadParams.added;
      Outfit o = loadParams.outfit;

      // Taken before the file check, so a missing file still uses up a number.
      final int loadNumber = loadCounter.incrementAndGet();

      // imageLocation is a file name relative to the app's external files directory.
      File stored = new File(getExternalFilesDir(null), item.imageLocation);
      if (!stored.exists()) return null;

      // First decode with inJustDecodeBounds=true to check dimensions
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Reads only the dimensions, which are needed to choose the sample size before the real
      // decode.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(stored.getAbsolutePath(), options);

      // Calculate inSampleSize
      options.inSampleSize = 1;
      // Downsample so neither side of the custom bitmap exceeds about 1024 px. For 3000x2000,
      // max(2, 1) = 2, but 2*1024 < 3000, so the loop raises it to 3 (3072 covers both sides).
      if (options.outHeight > 1024 || options.outWidth > 1024) {
        options.inSampleSize = Math.max(options.outWidth / 1024, options.outHeight / 1024);
        while (options.inSampleSize * 1024 < options.outWidth || options.inSampleSize * 1024 < options.outHeight)
          options.inSampleSize += 1;
      }

      // Capture sample size for translation
      item.sampleSize = options.inSampleSize;

      // Decode bitmap with inSampleSize set
      options.inJustDecodeBounds = false;
      // The full decode uses the chosen inSampleSize and produces a mutable bitmap.
      options.inMutable = true;
      Bitmap custom = BitmapFactory.decodeFile(stored.getAbsolutePath(), options);
      // Marks the decoded bitmap as having transparency.
      custom.setHasAlpha(true);

      // New items are placed at a fresh position. Stored items take the else branch and convert
      // their saved values.
      if (added) {
        float xTrans = displaySize.x / 2.0f;
        // The scale below fits the bitmap into half the frame on both axes. Example: frame
        // 1080x1488 and bitmap 1000x750 give min(1080/2000, 1488/1500) = 0.54.
        float yTrans = displaySize.y / 2.0f;

        // Set the scale factor to make the layers smaller
        item.scaleFactor = Math.min((displaySize.x / (float) (2 * custom.getWidth())), (displaySize.y / (float) (2 * custom.getHeight())));

        // Set rotate degrees
        item.rotateDegrees = 0;

        // Determine the edge coordinates of the bitmap with scale factor
        RectF mapped = new RectF(0, 0, custom.getWidth(), custom.getHeight());
        // Scaling about the centre shifts the rectangle's left and top edges. With width 1000 and
        // scale 0.54, left = 500 - 270 = 230, so a translation of -230 puts the scaled image's
        // left edge at x = 0.
        Matrix matrix = new Matrix();
        matrix.setScale(item.scaleFactor, item.scaleFactor, custom.getWidth() / 2, custom.getHeight() / 2);
        matrix.mapRect(mapped);

        // Place the first four items in the quadrants, the rest at random
        item.translateX = (mapped.left * -1) + (xTrans * (loadNumber == 1 ? 0 : (loadNumber == 2 ? 1 : (loadNumber == 3 ? 0 : (loadNumber == 4 ? 1 : (float) Math.random())))));
        item.translateY = (mapped.top * -1) + (yTrans * (loadNumber == 1 ? 0 : (loadNumber == 2 ? 0 : (loadNumber == 3 ? 1 : (loadNumber == 4 ? 1 : (float) Math.random())))));

        // Half the size lost to downsampling, in decoded pixels. Example: width 1000 at sample 3
        // gives 1000 * 2 / 2 = 1000. Subtracting it on save gives the offset for the
        // full-resolution bitmap scaled about its own centre, because the centres differ by (s -
        // 1) * w / 2.
        item.deltaXs = custom.getWidth() * (item.sampleSize - 1) / 2.0f;
        item.deltaYs = custom.getHeight() * (item.sampleSize - 1) / 2.0f;

        // Generate a new Clothing Item
        return new AddEditLookActivity.ClothingItem(custom, item, true, loadNumber);
      }

      // Item is being edited so calculate transformation factors based on outfit size
      else {
        // The ratio of the current frame to the frame the outfit was saved with, on each axis. The
        // two ratios are averaged into one uniform factor, sRatio.
        float wRatio = displaySize.x * 1.0f / o.frameWidth;
        float hRatio = displaySize.y * 1.0f / o.frameHeight;

        // Scale down item according to new frame size change (same ratio)
        float sRatio = (hRatio + wRatio) / 2;
        // The shift comes from the change in scaled size when the scale is multiplied by sRatio.
        // If the frame has not changed, sRatio is 1 and both shifts are 0.
        float scaledX = (custom.getWidth() * ((sRatio * item.scaleFactor) - item.scaleFactor) / 2.0f);
        float scaledY = (custom.getHeight() * ((sRatio * item.scaleFactor) - item.scaleFactor) / 2.0f);

        // Update item position for new canvas size depending on its center
        item.translateX += scaledX;
        item.translateY += scaledY;

        // Positions are then scaled with the frame, so an item keeps its relative place when the
        // screen size differs.
        item.translateX *= sRatio;
        item.translateY *= sRatio;

        // Reverses the save-time conversion by adding back the downsampling offset and multiplying
        // the scale by sampleSize. Example: stored scale 0.2 at sample 3 with sRatio 1 becomes a
        // working scale of 0.6.
        item.deltaXs = custom.getWidth() * (item.sampleSize - 1) / 2.0f;
        item.deltaYs = custom.getHeight() * (item.sampleSize - 1) / 2.0f;
        item.translateX += item.deltaXs;
        item.translateY += item.deltaYs;

        // Update the item scale factor
        item.scaleFactor *= item.sampleSize * sRatio;

        // Return the stored item
        return new AddEditLookActivity.ClothingItem(custom, item, added, loadNumber);
      }
    }

    @Override
    protected void onPostExecute(Object result) {
      // Runs on the UI thread, so items is only changed there.
      if (result != null) addItem((ClothingItem) result);
    }
  }

  /**
   * Arguments for one LoadItemTask. added selects fresh placement instead of converting stored
   * values, and it travels into ClothingItem.added, which decides between insert and update in
   * EDIT saves.
   */
  public final class LoadParams {

    public Outfit outfit;
    public OutfitItem item;
    public boolean added;

    public LoadParams(Outfit o, OutfitItem i, boolean add) {
      this.outfit = o;
      this.item = i;
      this.added = add;
    }
  }


  /**
   * The new item goes to the end of the list, so it is drawn on top. Callers are UI-thread paths:
   * load completion and the reuse of a removed item.
   */
  public final void addItem(AddEditLookActivity.ClothingItem item) {
    items.add(item);

    // Update preview bar
    previewBar.setAdapter(new ItemAdapter(AddEditLookActivity.this, items, AddEditLookActivity.this));

    // Redraw the outfit
    updatePreview();
  }

  /**
   * Called by ItemAdapter when an item is tapped in the preview bar.
   */
  @Override
  public final void onItemSelected(AddEditLookActivity.ClothingItem item) {
    select(item);
  }

  /**
   * Captures the canvas, writes the image and thumbnail, and applies one batch of provider
   * operations for the outfit row and its item rows. It returns TRUE or FALSE to onPostExecute.
   * The copied list is built in the field initializer, when saveOutfit constructs the task.
   */
  private final class SaveLookTask extends AsyncTask {

    // Taken on the UI thread when the save starts, so taps that reorder items cannot disturb it.
    private final ArrayList<ClothingItem> items = new ArrayList<>(AddEditLookActivity.this.items);

    private Boolean saveLook() {
      try {
        File createdFile;
        AddEditLookActivity activity = AddEditLookActivity.this;
        Bitmap capture = null;
        try {
          // A snapshot of the composed view, background included. It is recycled in the finally
          // block whatever the outcome.
          capture = ImageUtils.captureView(activity.lookView);

          // Create the file operations list
          ArrayList<ContentProviderOperation> operations = new ArrayList<>();

          String imageLocation;
          String thumbLocation;
          switch (activity.action) {
            case "ADD":
            case "DUP_ADD":
              // A new outfit gets a new image file, which is saved as WebP under its name, plus a
              // thumbnail.
              createdFile = ImageUtils.createImageFile(activity);
              imageLocation = createdFile.getName();
              ImageUtils.saveBitmapAsWebp(activity, capture, imageLocation);

              thumbLocation = ImageUtils.createThumbnail(activity, imageLocation);

              ContentValues outfitValues = new ContentValues(7);
              outfitValues.put("title", "Test Title");
              outfitValues.put("image_location", imageLocation);
              outfitValues.put("thumbnail_location", thumbLocation);
              outfitValues.put("outfit_category_id", activity.outfitCategoryId);
              // The frame size is stored so that LoadItemTask can compute size ratios when the
              // outfit is opened on a different screen.
              outfitValues.put("frame_width", activity.displaySize.x);
              outfitValues.put("frame_height", activity.displaySize.y);
              outfitValues.put("background_color", activity.outfit.backgroundColor);
              operations.add(ContentProviderOperation.newInsert(ClosetContentProvider.outfitUri)
                  .withValues(outfitValues)
                  .build());

              // Layer order starts at 1 and follows the list order, so the topmost item gets the
              // highest number.
              int layerOrder = 0;
              for (AddEditLookActivity.ClothingItem item : items) {
                final OutfitItem outfitItem = item.item;

                ContentValues itemValues = new ContentValues(7);
                itemValues.put("item_id", outfitItem.id);
                // Here outfitId is -1 for ADD, or the source outfit for DUP_ADD. The back
                // reference below supplies the id of the inserted outfit row when the batch is
                // applied.
                itemValues.put("look_id", activity.outfitId);
                // Saves the full-resolution offset and scale (see deltaXs), independent of the
                // sample size used on this screen.
                itemValues.put("item_relative_start_x", outfitItem.translateX - outfitItem.deltaXs);
                itemValues.put("item_relative_start_y", outfitItem.translateY - outfitItem.deltaYs);

                itemValues.put("item_relative_scale", outfitItem.scaleFactor / outfitItem.sampleSize);
                itemValues.put("item_rotation_degrees", outfitItem.rotateDegrees);
                itemValues.put("item_layer_order", ++layerOrder);

                // The look id comes from the outfit inserted first
                operations.add(ContentProviderOperation.newInsert(ClosetContentProvider.outfitItemUri)
                    .withValueBackReference("look_id", 0)
                    .withValues(itemValues)
                    .build());

              }
              break;
            case "EDIT":
              // Editing overwrites the existing image file in place and regenerates the thumbnail.
              imageLocation = activity.outfit.imageLocation;
              ImageUtils.saveBitmapAsWebp(activity, capture, imageLocation);

              thumbLocation = ImageUtils.createThumbnail(activity, imageLocation);

              outfitValues = new ContentValues(6);
              outfitValues.put("title", "Test Title");
              outfitValues.put("image_location", imageLocation);
              outfitValues.put("thumbnail_location", thumbLocation);
              outfitValues.put("frame_width", activity.displaySize.x);
              outfitValues.put("frame_height", activity.displaySize.y);
              outfitValues.put("background_color", activity.outfit.backgroundColor);
              // Updates the existing outfit row, matched by its _id.
              operations.add(ContentProviderOperation.newUpdate(ClosetContentProvider.outfitUri)
                  .withValues(outfitValues)
                  .withSelection("_id = ?", new String[]{activity.outfitId + ""})
                  .build());

              layerOrder = 0;
              for (AddEditLookActivity.ClothingItem item : items) {
                OutfitItem outfitItem = item.item;
                ContentValues itemValues = new ContentValues(7);
                itemValues.put("item_relative_start_x", outfitItem.translateX - outfitItem.deltaXs);
                itemValues.put("item_relative_start_y", outfitItem.translateY - outfitItem.deltaYs);
                itemValues.put("item_relative_scale", outfitItem.scaleFactor / outfitItem.sampleSize);
                itemValues.put("item_rotation_degrees", outfitItem.rotateDegrees);
                itemValues.put("item_layer_order", ++layerOrder);

                // If 'added' add new outfit item entry
                if (item.added) {
                  // Items added during this edit get new rows with the known outfit id. Items
                  // loaded from storage fall through to an update matched by outfit and item id,
                  // which relies on the duplicate check in onActivityResult keeping one row per
                  // item.
                  itemValues.put("item_id", outfitItem.id);
                  itemValues.put("look_id", activity.outfitId);
                  operations.add(ContentProviderOperation.newInsert(ClosetContentProvider.outfitItemUri)
                      .withValues(itemValues)
                      .build());

                  continue;
                }

                // Otherwise update previous entry
                operations.add(ContentProviderOperation.newUpdate(ClosetContentProvider.outfitItemUri)
                    .withSelection("look_id = ? AND item_id = ?", new String[]{activity.outfitId + "", outfitItem.id + ""})
                    .withValues(itemValues)
                    .build());

              }

              // REMOVE ALL CLOTHING ITEMS THAT NOW ARE NO LONGER IN THE OUTFIT
              for (AddEditLookActivity.ClothingItem item : activity.removedItems) {
                // Items removed in this session are deleted by outfit and item id. A removed item
                // that was re-added has already been taken out of this list.
                final OutfitItem outfitItem = item.item;

                operations.add(ContentProviderOperation.newDelete(ClosetContentProvider.outfitItemUri)
                    .withSelection("look_id = ? AND item_id = ?", new String[]{activity.outfitId + "", outfitItem.id + ""})
                    .build());
              }
              break;
            default:
              break;
          }

          // Apply the add entry operations to content resolver
          final ContentProviderResult[] results = activity.getContentResolver()
              .applyBatch(
                  "com.aldevel.app.freecloset.contentprovider",
                  operations);

          // applyBatch runs every operation in one call, and any failure throws and reaches the
          // outer catch.
          if (results == null) {
            throw new Exception("Database update returned null");
          } else if ("EDIT".equals(activity.action)) {
            // Edit saves post the edited outfit's id as a sticky event.
            EventBus.getDefault().postSticky(new IndexHolder(activity.outfit.id));
          } else {
            int id;
            try {
              // results[0] belongs to the outfit insert, so its URI holds the new id, which is
              // returned to the caller as outfit_id. If parsing fails, no result is set, but the
              // events are still posted.
              id = (int) ContentUris.parseId(results[0].uri);
              Intent intent = new Intent();
              intent.putExtra("outfit_id", id);
              activity.setResult(RESULT_OK, intent);
            } catch (Exception ignore) {
            }
            // New outfit entry added
            EventBus.getDefault().postSticky(new OutfitAddedEvent());
          }

          // Notify that the outfits changed
          EventBus.getDefault().postSticky(new OutfitsChangedEvent());
        } catch (IOException
            | RemoteException
            | OperationApplicationException e) {
          // Rethrown so that the outer catch turns it into FALSE after finally has recycled the
          // capture.
          throw e;
        } finally {
          if (capture != null) {
            capture.recycle();
          }
        }
      }catch (Exception e) {
        // Any failure reports FALSE, and onPostExecute shows an error toast.
        return Boolean.FALSE;
      }
      return Boolean.TRUE;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
      // Runs on a background thread, so saving works on the snapshot list taken at construction
      // time.
      return saveLook();
    }

    @Override
    protected final void onPostExecute(Object result) {
      // A successful save closes the editor. On failure the editor stays open, so the user can try
      // again.
      if ((Boolean) result) {
        finish();
      } else {
        Toast.makeText(getBaseContext(), R.string.toast_message_unknown_saving_error, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Tapping the selected item again deselects it. Any other item becomes selected and is moved to
   * the top of the drawing order.
   */
  private synchronized void select(ClothingItem item) {
    boolean updated = false;
    if (selectedItem != null) {
      if (selectedItem == item) {
        item.selected = false;
        selectedItem = null;
        updatePreview();
      } else {
        selectedItem.selected = false;
        selectedItem = item;
        item.selected = true;
        updated = true;
      }
    } else {
      selectedItem = item;
      item.selected = true;
      updated = true;
    }
    // Moving the item to the end draws it above the others and gives it the highest layer order on
    // save.
    if (updated)
      if (items.remove(selectedItem)) {
        items.add(selectedItem);
        updatePreview();
      }
  }

  /**
   * Rebuilds the LayerDrawable from the whole list each time. An empty list clears the image.
   */
  final synchronized void updatePreview() {
    if (items == null || items.size() == 0)
      lookDrawable = null;
    else lookDrawable = new LayerDrawable(items.toArray(layerArray));

    lookView.setImageDrawable(lookDrawable);
  }

  /**
   * Every event goes to all four detectors. Returning true keeps the later move and up events
   * coming to this view.
   */
  public final class TouchHandler implements View.OnTouchListener {
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      gestureDetector.onTouchEvent(event);
      scaleDetector.onTouchEvent(event);
      rotationDetector.onTouchEvent(event);
      panDetector.onTouchEvent(event);
      return true;
    }
  }

  private final class TapGestureListener implements GestureDetector.OnGestureListener {

    /**
     * The return value has no effect on event delivery, because TouchHandler always returns true.
     */
    @Override
    public boolean onDown(MotionEvent e) {
      return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    /**
     * Hit-tests the items from the top layer down and selects the first bitmap under the touch.
     * All other items are deselected.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      final float touchX = e.getX();
      final float touchY = e.getY();
      boolean selectionFound = false;

      // Iterates backwards from the end so that the topmost item wins when bitmaps overlap.
      ListIterator<AddEditLookActivity.ClothingItem> itemIterator = items.listIterator(items.size());
      while (itemIterator.hasPrevious()) {
        AddEditLookActivity.ClothingItem item = itemIterator.previous();
        if (!selectionFound) {
          float[] points = new float[]{touchX, touchY};

          // Build and apply the matrix for the bitmap
          Matrix matrix = new Matrix();
          // Reverses buildMatrix: undoes the translation, then the scale and the rotation about
          // the bitmap centre. This maps the touch into the bitmap's own pixel coordinates.
          matrix.setTranslate(-1 * item.item.translateX, -1 * item.item.translateY);
          matrix.postScale(1 / item.item.scaleFactor, 1 / item.item.scaleFactor, item.bitmap.getWidth() / 2, item.bitmap.getHeight() / 2);
          matrix.postRotate(-1 * item.item.rotateDegrees, item.bitmap.getWidth() / 2, item.bitmap.getHeight() / 2);
          matrix.mapPoints(points);

          // Check if the point is within the bitmap
          boolean inBounds = points[0] > 0 && points[1] > 0 &&
              points[0] < item.bitmap.getWidth() &&
              points[1] < item.bitmap.getHeight();

          // The bounds test is strict, so a touch exactly on an edge misses. Once a hit is found,
          // the remaining items are only deselected.
          if (inBounds) {
            item.selected = true;
            selectionFound = true;
            selectedItem = item;
            continue;
          }
        }
        item.selected = false;
      }

      // The hit item is moved to the end, which draws it on top.
      if (selectionFound) {
        if (items.remove(selectedItem)) {
          items.add(selectedItem);
          updatePreview();
        }
      }
      lookView.invalidate();

      return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
      return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      return false;
    }
  }

  /**
   * Adds the pan distance in view pixels directly to the selected item's translation.
   */
  private final class PanHandler implements PanDetector.PanListener {
    @Override
    public void onPan(PanDetector detector) {
      final float[] amounts = detector.getTranslation();
      if (selectedItem != null && selectedItem.selected) {
        selectedItem.item.translateX += amounts[0];
        selectedItem.item.translateY += amounts[1];
        lookView.invalidate();
      }
    }
  }

  /**
   * Subtracts the detector's rotation from the selected item's angle, then redraws.
   */
  private final class RotationHandler implements RotationDetector.RotationListener {
    @Override
    public void onRotate(RotationDetector detector) {
      final float rotation = detector.getRotation();
      if (selectedItem != null && selectedItem.selected) {
        selectedItem.item.rotateDegrees -= rotation;
        lookView.invalidate();
      }
    }
  }

  private final class ScaleHandler extends ScaleGestureDetector.SimpleOnScaleGestureListener {

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
      // The scale factor between previous and current scale event
      final float scaleFactor = detector.getScaleFactor();
      boolean scaled = false;
      if (selectedItem != null && selectedItem.selected) {
        selectedItem.item.scaleFactor *= scaleFactor;
        // The working scale is clamped to the range 0.1 to 3.0. Example: 2.5 * 1.5 = 3.75 becomes
        // 3.0.
        selectedItem.item.scaleFactor = Math.max(0.1f, Math.min(selectedItem.item.scaleFactor, 3.0f));
        lookView.invalidate();
        scaled = true;
      }
      // Returns false when nothing is selected, so ScaleGestureDetector keeps accumulating the
      // factor until an event is handled.
      return scaled;
    }

  }

  /* Handles the results of the background color, category and item pickers */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request 2 is the background color picker, which returns a hex string that is parsed with
    // Color.parseColor.
    if (requestCode == 2
        && resultCode == RESULT_OK) {

      String hexColor = (String) data.getExtras().get("background_color");
      if (hexColor != null) {
        outfit.backgroundColor = Color.parseColor(hexColor);
        lookView.setBackgroundColor(outfit.backgroundColor);
        lookView.invalidate();
      }
    }

    // Request 0 is the category picker. Storing the id lets the repeated saveOutfit call get past
    // the category check.
    if (requestCode == 0
        && resultCode == RESULT_OK) {
      outfitCategoryId = data.getIntExtra("outfit_category_id", -1);
      saveOutfit();
    }

    // Request 1 is the closet item picker. An item already on the canvas is rejected with a toast.
    if (requestCode == 1
        && resultCode == RESULT_OK) {

      int id = data.getIntExtra("item_id", -1);

      ClothingItem alreadyAdded = null;
      if (id != -1) {

        for (ClothingItem item : items) {
          if (item.item.id == id) {
            Toast.makeText(AddEditLookActivity.this, R.string.toast_message_item_exists_outfit,
                Toast.LENGTH_LONG).show();

            return;
          }
        }

        for (ClothingItem item : removedItems) {
          if (item.item.id == id) {
            alreadyAdded = item;
            break;
          }
        }

        // A removed item is restored with its bitmap and transform. Its added flag is unchanged,
        // so an edit save updates its row instead of inserting it again.
        if (alreadyAdded != null) {
          removedItems.remove(alreadyAdded);
          addItem(alreadyAdded);
          return;
        }

        // A genuinely new item is loaded with added = true, so it gets fresh placement and an
        // insert on save.
        List<OutfitItem> toAdd = OutfitItem.getOutfitItemsByIds(getContentResolver(), new int[]{id});

        for (OutfitItem i : toAdd) {
          new LoadItemTask().execute(new LoadParams(this.outfit, i, true));
        }
      }
    }
  }

  /**
   * Starts a save. New outfits detour through the category picker first, and the result of that
   * picker calls this method again.
   */
  private synchronized void saveOutfit() {
    Bundle bundle = new Bundle();
    bundle.putString("content_type", "save_outfit");
    bundle.putString("item_id", action);
    analytics.logEvent("select_content", bundle);

    // Clears the selection outline so that it does not appear in the captured image.
    if(selectedItem != null) {
      selectedItem.selected = false;
      lookView.invalidate();
    }
    if ("ADD".equals(action)
        || "DUP_ADD".equals(action)) {

      // Opens the category picker without saving. onActivityResult with request 0 sets the id and
      // calls back here.
      if(outfitCategoryId == -1) {
        Intent i = new Intent(getBaseContext(), OutfitCategoryActivity.class);
        i.putExtra("action", "SELECT_NO_UPDATE");
        startActivityForResult(i, 0);
        return;
      }
    }

    // Starts a new task only when no save is running. Otherwise it only shows the saving toast
    // again.
    if(saveTask == null || saveTask.getStatus() != AsyncTask.Status.RUNNING) {
      saveTask = new SaveLookTask();
      saveTask.execute();
      Toast.makeText(this, R.string.toast_message_saving_outfit,
          Toast.LENGTH_LONG).show();
    } else {
      Toast.makeText(this, R.string.toast_message_saving_outfit,
          Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * One layer of the outfit. It draws its bitmap with a transform built from the OutfitItem
   * fields, plus a dashed outline when selected.
   */
  public final class ClothingItem extends Drawable {

    public Bitmap bitmap;
    public OutfitItem item;
    public int layerOrder;
    public boolean added;

    boolean selected = false;
    Paint paint = new Paint();
    public Matrix matrix;

    public ClothingItem(Bitmap bitmap, OutfitItem item, boolean added, int layerOrder) {
      this.bitmap = bitmap;
      this.item = item;
      this.added = added;

      // Used only for the selection outline: a black stroke 12 px wide, dashed 10 on and 20 off.
      paint.setColor(Color.BLACK);
      paint.setStrokeWidth(12);
      paint.setStyle(Paint.Style.STROKE);
      PathEffect effect = new DashPathEffect(new float[]{10, 20}, 0);
      paint.setPathEffect(effect);

      matrix = buildMatrix();
      this.layerOrder = layerOrder;
    }

    /**
     * Rotates, then scales about the bitmap centre, then translates. The tap hit test applies
     * these steps in reverse.
     */
    private Matrix buildMatrix() {
      Matrix matrix = new Matrix();
      matrix.setRotate(item.rotateDegrees, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
      matrix.postScale(item.scaleFactor, item.scaleFactor, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
      matrix.postTranslate(item.translateX, item.translateY);
      return matrix;
    }

    /**
     * Rebuilds the matrix on every draw, so changes from the gestures appear after
     * lookView.invalidate().
     */
    @Override
    public void draw(Canvas canvas) {
      if (bitmap != null) {

        Matrix matrix = buildMatrix();
        canvas.drawBitmap(bitmap, matrix, null);

        // The outline joins the four mapped corners, so it follows the item's rotation.
        if (selected) {
          float[] topLeft = new float[]{0, 0};
          float[] topRight = new float[]{bitmap.getWidth(), 0};
          float[] bottomRight = new float[]{bitmap.getWidth(), bitmap.getHeight()};
          float[] bottomLeft = new float[]{0, bitmap.getHeight()};
          matrix.mapPoints(topLeft);
          matrix.mapPoints(topRight);
          matrix.mapPoints(bottomRight);
          matrix.mapPoints(bottomLeft);

          Path path = new Path();
          path.moveTo(topLeft[0], topLeft[1]);
          path.lineTo(topRight[0], topRight[1]);
          path.lineTo(bottomRight[0], bottomRight[1]);
          path.lineTo(bottomLeft[0], bottomLeft[1]);
          path.lineTo(topLeft[0], topLeft[1]);
          canvas.drawPath(path, paint);
        }
      }
    }

    /**
     * Reports that the opacity is not known.
     */
    @Override
    public int getOpacity() {
      return PixelFormat.UNKNOWN;
    }

    /**
     * Alpha and color filter requests are ignored.
     */
    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }
  }
}
