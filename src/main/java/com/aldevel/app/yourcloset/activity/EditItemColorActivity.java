/*
 * Lets the user pick colors for one closet item by touching its photo, then saves them. onCreate
 * reads the item id and image path from the intent. It decodes the image on a background task and
 * subscribes to the item's row so the saved colors fill the color slots. Once the bitmap is shown,
 * each touch is mapped from view to bitmap coordinates. The ring overlay moves to that point, and
 * the pixel under it goes to the selected-color list. Apply writes the list as a pipe-joined
 * caption and returns it as an int array. onDestroy recycles the bitmap and disposes the
 * subscription.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.ActivityKt;
import com.aldevel.app.yourcloset.image.DisplayUtils;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.query.ClosetItemQueries;
import com.aldevel.app.yourcloset.view.ColorSelectorView;
import com.aldevel.app.yourcloset.view.SelectedColorListView;

import java.io.File;
import java.util.HashMap;
import java.util.List;

public final class EditItemColorActivity extends AppCompatActivity implements ColorSelectorView.OnColorSelectedListener {
    /**
     * Decoded, mutable photo. It is null until the load task succeeds and again after onDestroy.
     * The touch listener is installed only after it is set, so pickColorAtTouchPoint always sees a
     * non-null bitmap.
     */
    private Bitmap bitmap;
    private io.reactivex.disposables.Disposable subscription;
    private Canvas canvas = new Canvas();

    /**
     * Set by the inject call in onCreate, which must run before createQuery uses it.
     */
    public com.squareup.sqlbrite2.BriteDatabase db;

    public final void setTouchPoint(float[] val) {
        touchPoint = val;
    }

    Paint paint = new Paint();
    /**
     * Index 0 holds the photo and index 1 the ring overlay. LayerDrawable draws them in index
     * order, so the ring sits on top. The overlay must exist before showBitmap builds the
     * LayerDrawable.
     */
    private Drawable[] layers = new Drawable[2];
    /**
     * Point in bitmap pixel coordinates, shared by the overlay's draw and by
     * pickColorAtTouchPoint.
     */
    float[] touchPoint = new float[2];

    /**
     * These defaults are replaced in onCreate before the overlay is first drawn.
     */
    int strokeWidth = 5;

    int radius = 15;

    private int itemId;


    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_item_color);

        ActivityKt.getApp(this).getClosetUpComponent().inject(this);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        setTitle("Edit Catalog Color");

        // Falls back to -1 when the intent carries no id.
        itemId = getIntent().getIntExtra("item_id", -1);
        String imageLocation = getIntent().getStringExtra("image_location");

        strokeWidth = DisplayUtils.toPixels(3);
        radius = DisplayUtils.toPixels(15);

        // Overlay that draws the picker ring at the touch point
        layers[1] = new Drawable() {
            @Override
            public void draw(Canvas canvas) {
                paint.setColor(Color.BLACK);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(strokeWidth);

                // The black ring is drawn first, then a white ring one stroke width further in.
                // The two stroked bands sit side by side, so the ring shows on both light and dark
                // pixels. For example, radius 45 with stroke 9 puts the white circle at 36.
                canvas.drawCircle(touchPoint[0], touchPoint[1], radius, paint);

                paint.setColor(Color.WHITE);

                canvas.drawCircle(touchPoint[0], touchPoint[1], radius - strokeWidth, paint);
            }

            @Override
            public void setAlpha(int alpha) {

            }

            @Override
            public void setColorFilter(ColorFilter colorFilter) {

            }

            @Override
            public int getOpacity() {

                // Reports unknown opacity because the overlay only draws thin rings over the
                // photo.
                return PixelFormat.UNKNOWN;
            }
        };

        ((ColorSelectorView) findCachedViewById(R.id.colorSelectorView)).setColorSelectionListener(this);

        // Decoding runs off the main thread. Touch handling is enabled only when the result
        // arrives.
        new LoadBitmapTask().execute(imageLocation);

        // The id is passed as a string query argument. SQLBrite runs the query again whenever the
        // item table changes through db, so the slots refresh after updates.
        subscription = db.createQuery("item", ClosetItemQueries.getItemByIdQuery(), "" + itemId)
                .mapToOne(ClosetItemCursorMapper.INSTANCE)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer() {
            // Fills the color slots with the item's saved colors
            @Override
            public void accept(Object t) {
                ClosetItem item = (ClosetItem) t;
                SelectedColorListView colorListView = (SelectedColorListView) findCachedViewById(R.id.selectedColorListView);
                int[] colors = item.colors;
                if (colors != null) {
                    for (int i = 0; i < colors.length; i++) {
                        // Saved colors beyond the number of slots are dropped.
                        if (i < colorListView.colorSlots.length) {
                            colorListView.setColorAt(colors[i], i);
                        }
                    }
                }
            }
        });
    }

    private void showBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // Canvas.setBitmap needs a mutable bitmap, which is why the decode options set inMutable.
        canvas.setBitmap(this.bitmap);

        layers[0] = new BitmapDrawable(getResources(), this.bitmap);

        LayerDrawable layerDrawable = new LayerDrawable(this.layers);

        ((ImageView) findCachedViewById(R.id.colorSelectionImage)).setImageDrawable(layerDrawable);

        // The ring starts at the image center. Integer division rounds down, so a width of 101
        // gives x = 50.
        touchPoint[0] = this.bitmap.getWidth() / 2;
        touchPoint[1] = this.bitmap.getHeight() / 2;
    }

    /**
     * A color chosen in ColorSelectorView goes straight to the selected-color list, bypassing the
     * photo.
     */
    @Override
    public void onColorSelected(int color) {
        ((SelectedColorListView) findCachedViewById(R.id.selectedColorListView)).setColor(color);
    }

    private final class LoadBitmapTask extends AsyncTask<String, Void, Bitmap> {
        @Override
        protected Bitmap doInBackground(String... params) {
            // The path is resolved against the app's external files directory.
            File file = new File(getExternalFilesDir(null), params[0]);

            if (file.exists()) {

                Bitmap bmp = null;

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inMutable = true;

                // decodeFile returns null when the file cannot be decoded.
                bmp = BitmapFactory.decodeFile(file.getAbsolutePath(), options);

                return bmp;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A null result, from a missing or undecodable file, leaves the image empty and
            // touches unhandled.
            if (result != null) {
                result.setHasAlpha(true);

                showBitmap(result);

                ((ImageView) findCachedViewById(R.id.colorSelectionImage)).setOnTouchListener(new ImageTouchListener());
            }
        }
    }

    public final class ImageTouchListener implements View.OnTouchListener {
        /**
         * The image matrix maps bitmap to view, so its inverse maps the touch back into bitmap
         * pixels. The array is overwritten in place and returned.
         */
        private final float[] toBitmapCoords(View view, float[] coords) {
            Matrix viewToBitmapMat = new Matrix();

            ((ImageView) view).getImageMatrix().invert(viewToBitmapMat);

            viewToBitmapMat.mapPoints(coords);

            return coords;
        }

        /**
         * Down and move both repick the color and redraw the ring. Up only redraws. Returning true
         * on down is needed for the view to keep receiving the move events that follow.
         */
        public boolean onTouch(View view, MotionEvent event) {
            boolean handled = false;

            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setTouchPoint(toBitmapCoords(view, new float[]{event.getX(), event.getY()}));

                pickColorAtTouchPoint();

                handled = true;

                ((ImageView) findCachedViewById(R.id.colorSelectionImage)).invalidate();

            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                setTouchPoint(toBitmapCoords(view, new float[]{event.getX(), event.getY()}));

                pickColorAtTouchPoint();

                handled = true;

                ((ImageView) findCachedViewById(R.id.colorSelectionImage)).invalidate();

            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                handled = true;

                ((ImageView) findCachedViewById(R.id.colorSelectionImage)).invalidate();
            }

            return handled;
        }
    }

    /**
     * Touches outside the image map to coordinates outside the bitmap, so each axis is clamped
     * before getPixel. With a width of 200, x = -5 becomes 0 and x = 230 becomes 199.
     */
    private final void pickColorAtTouchPoint() {

        float[] xy = touchPoint;

        int x = (int) xy[0];
        int y = (int) xy[1];

        if (x < 0) {
            x = 0;
        } else if (x >= bitmap.getWidth()) {
            x = bitmap.getWidth() - 1;
        }

        if (y < 0) {
            y = 0;
        } else if (y >= bitmap.getHeight()) {
            y = bitmap.getHeight() - 1;
        }

        int color = bitmap.getPixel(x, y);

        ((SelectedColorListView) findCachedViewById(R.id.selectedColorListView)).setColor(color);
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_select_item_color, menu);
        return true;
    }

    private HashMap viewCache;

    /**
     * Lazily caches view lookups by id in a map keyed by boxed Integer. A null lookup is stored
     * too, but because get also returns null for it, findViewById is called again next time.
     */
    public View findCachedViewById(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }

        View view = (View) this.viewCache.get(id);
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(id, view);
        }

        return view;
    }

    protected void onDestroy() {
        super.onDestroy();

        // Recycling frees the pixel memory now. Nulling the field keeps the recycled bitmap from
        // being reused.
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        if(subscription != null) {
            subscription.dispose();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            case R.id.action_apply:

                List<Integer> colors = ((SelectedColorListView) findCachedViewById(R.id.selectedColorListView)).getColorList();

                // Colors are joined with "|", so the list [-16777216, -1] is stored as
                // "-16777216|-1".
                String captionText = TextUtils.join("|", colors);

                ContentValues values = new ContentValues(1);

                values.put("caption", captionText);

                // This update also triggers the item query to emit again before the activity
                // finishes.
                db.update("item", values, "_id = ?", "" + itemId);

                Intent data = new Intent();

                // The boxed list is copied into a primitive array because the result extra is an
                // int array.
                int[] colorArray = new int[colors.size()];
                for (int i = 0; i < colorArray.length; i++) {
                    colorArray[i] = colors.get(i);
                }

                data.putExtra("item_colors", colorArray);

                setResult(RESULT_OK, data);
                finish();

                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }
}
