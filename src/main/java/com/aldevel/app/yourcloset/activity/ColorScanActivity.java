/*
 * Uses the camera to sample a color and counts the closet items that match it within a chosen
 * percentage. A tap on the live preview takes a picture. The picture callback maps the tap into
 * the decoded image, reads that pixel into filter.color and restarts loader 0. The loader queries
 * items with a selection built from the filter, and onLoadFinished counts the rows that
 * ClosetItemQueries.matchesColor accepts and shows that count. The seek bar sets
 * filter.colorMatchPercentage and reruns the query on release, and the apply button returns the
 * color and the percentage to the caller.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.query.ClosetItemQueries;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.CameraPreview;

public class ColorScanActivity extends android.support.v7.app.AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String TAG = ColorScanActivity.class.toString();
    private Camera camera;
    private CameraPreview cameraPreview;
    FrameLayout cameraPreviewFrame;
    ImageView colorPreview;
    SeekBar matchPercentSeekBar;
    FloatingActionButton applyButton;
    /**
     * The last touch in preview view coordinates and the view's bounds at that moment. The picture
     * callback needs both to find the tapped pixel.
     */
    float[] touchPoint = new float[] {0, 0};
    Rect previewRect = new Rect();
    int defaultMatchPercent = 70;
    TextView matchPercentLabel;
    ClosetFilter filter = new ClosetFilter();
    /**
     * Cleared from a tap until the picture callback runs or the capture fails, so further taps
     * cannot start a second takePicture during a capture.
     */
    boolean scanEnabled = true;
    private RelativeLayout loadingPanel;
    private TextView filterLabel;
    private FrameLayout resultArea;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_color_scan);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white);
        setTitle(null);

        // When the camera feature is missing or opening fails, the activity closes at once and
        // none of the views below are set up.
        boolean cameraFound = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!cameraFound) {
            finish();
        }
        else {
            camera = openCamera();
            if (camera == null) {
                finish();
            }
            else {
                // Turns the preview to portrait. The picture callback undoes the same 90-degree
                // turn when it maps the tap.
                camera.setDisplayOrientation(90);

                Camera.Parameters params = camera.getParameters();
                // Continuous focus is used when the camera offers it. Otherwise the user is warned
                // and the camera keeps its default focus mode.
                if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                    params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
                }
                else {
                    Toast.makeText(this, R.string.toast_message_camera_no_auto_focus, Toast.LENGTH_LONG).show();
                }
                camera.setParameters(params);

                cameraPreview = new CameraPreview(this, camera);
                cameraPreviewFrame = (FrameLayout)findViewById(R.id.camera_preview);
                cameraPreviewFrame.addView(cameraPreview);

                cameraPreview.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Position and view bounds are recorded on any event while scanning is
                        // allowed, but only a press starts a capture.
                        if (scanEnabled) {
                            touchPoint = new float[]{event.getX(), event.getY()};
                            v.getDrawingRect(previewRect);
                            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                toggleScanning();
                                try {
                                    // Only the JPEG callback is passed, so pictureCallback
                                    // receives compressed bytes.
                                    camera.takePicture(null, null, pictureCallback);
                                } catch (Exception e) {
                                    // a failed capture gets no callback, so scanning is re-enabled
                                    toggleScanning();
                                }
                                return true;
                            }
                        }
                        return false;
                    }
                });

                applyButton = (FloatingActionButton)findViewById(R.id.fab_apply_color_filter);
                if (applyButton != null) {
                    applyButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent returnIntent = new Intent();
                            // The sampled color and the current match percentage go back as
                            // separate extras.
                            returnIntent.putExtra("color", filter.color);
                            returnIntent.putExtra("color_match_percent", filter.colorMatchPercentage);
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    });
                }

                colorPreview = (ImageView)findViewById(R.id.color_preview);
                matchPercentLabel = (TextView)findViewById(R.id.match_percent_label);
                matchPercentSeekBar = (SeekBar)findViewById(R.id.match_percent_selector);
                matchPercentSeekBar.setProgress(filter.colorMatchPercentage);
                // The listener is attached before the setProgress call below, so that call already
                // runs onProgressChanged, which writes the default into the filter and the label.
                // The two lines after it set the same values again.
                matchPercentSeekBar.setOnSeekBarChangeListener(new MatchPercentListener(this));

                loadingPanel = (RelativeLayout)findViewById(R.id.loadingPanel);
                filterLabel = (TextView) findViewById(R.id.color_filter_label);
                resultArea = (FrameLayout) findViewById(R.id.color_filter_result_area);

                matchPercentSeekBar.setProgress(defaultMatchPercent);
                filter.colorMatchPercentage = defaultMatchPercent;
                matchPercentLabel.setText(filter.colorMatchPercentage + getString(R.string.label_match_percentage));

                // Runs the first count with the filter's initial color, before any scan has
                // happened.
                getSupportLoaderManager().initLoader(0, null, this);

                Toast infoToast = Toast.makeText(this, R.string.toast_message_select_scanned_color, Toast.LENGTH_LONG);
                infoToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 0);
                infoToast.show();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return false;
    }

    /**
     * While loading, the spinner replaces the result area. When loading is done, the result area
     * returns showing count. The count argument is ignored in the loading case.
     */
    private synchronized void setLoadingState(int count,  boolean isLoading) {
        if (isLoading) {
            loadingPanel.setVisibility(View.VISIBLE);
            resultArea.setVisibility(View.INVISIBLE);
        }
        else {
            loadingPanel.setVisibility(View.INVISIBLE);
            resultArea.setVisibility(View.VISIBLE);
            String text = String.valueOf(count);
            filterLabel.setText(text);
        }
    }

    /**
     * A tap clears the flag, and the end of the capture sets it back, either in the picture
     * callback or after a failed takePicture. The calls must therefore stay paired.
     */
    public final synchronized void toggleScanning() {
        scanEnabled = !scanEnabled;
    }

    private Camera.PictureCallback pictureCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Decoding at one quarter of the size on each side saves memory. The mapping below
            // uses the decoded size, so it holds for any sample size.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inMutable = true;
            options.inSampleSize = 4;
            Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);

            // Because of the 90-degree rotation, the bitmap height spans the view width and the
            // bitmap width spans the view height. Example: a 1000x750 bitmap on a 1080x1440 view
            // gives rX≈0.69 and rY≈0.69. A touch at (540,720) maps to (375,500) and is read as
            // getPixel(500, 750-1-375=374).
            float rX = (1.0f * bitmap.getHeight()) / previewRect.width();
            float rY = (1.0f * bitmap.getWidth()) / previewRect.height();
            Matrix viewToBitmap = new Matrix();
            viewToBitmap.setScale(rX, rY);
            float[] pt = new float[2];
            viewToBitmap.mapPoints(pt, touchPoint);
            // The image is turned 90 degrees from the view. View x runs along the bitmap's y axis
            // in reverse, and view y runs along its x axis, which is why pt[0] is flipped and the
            // getPixel arguments are swapped.
            pt[0] = bitmap.getHeight() - 1 - pt[0];
            int color = bitmap.getPixel((int)pt[1], (int)pt[0]);

            colorPreview.setBackgroundColor(color);
            filter.color = color;
            // Reruns the count with the new filter.color.
            getSupportLoaderManager().restartLoader(0, null, ColorScanActivity.this);
            applyButton.setVisibility(View.VISIBLE);
            matchPercentSeekBar.setVisibility(View.VISIBLE);
            colorPreview.setVisibility(View.VISIBLE);
            // Taps are allowed again only after the result has been handled.
            toggleScanning();

            // The camera stops its preview after takePicture, so the preview is restarted here for
            // the next scan.
            camera.startPreview();
        }
    };

    /**
     * Opens the default camera. Any failure is logged and returns null, which onCreate treats as
     * having no camera.
     */
    private static Camera openCamera() {
        Camera camera = null;
        try {
            camera = Camera.open();
        }
        catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return camera;
    }

    /**
     * Runs on each init or restart of loader 0. It shows the loading state, then queries the item
     * search URI for the listed columns, newest id first, with a selection and arguments built
     * from the current filter.
     */
    @Override
    public final android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        setLoadingState(0, true);
        String[] columnsToReturn = new String[] {
                "_id",
                "caption",
                "image_location",
                "thumbnail_location",
                "primary_color",
                "background_color",
                "category_id",
                "parent_category_name",
                "category_name",
                "uuid" };

        Uri uri = ClosetContentProvider.itemSearchUri;
        String selection = ClosetItem.buildSelection(filter);
        String[] selectionArgs = ClosetItem.buildSelectionArgs(filter);
        String sortOrder = "_id desc";

        android.support.v4.content.Loader<Cursor> loader = new android.support.v4.content.CursorLoader(
                this,
                uri,
                columnsToReturn,
                selection,
                selectionArgs,
                sortOrder
        );
        return loader;
    }

    /**
     * The cursor is moved before its first row because a loader can deliver a cursor that was
     * already read. This way every row is counted on each delivery.
     */
    @Override
    public final void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        int matchCount = 0;
        cursor.moveToPosition(-1);
        while (cursor.moveToNext()) {
            if (ClosetItemQueries.matchesColor(ClosetItemQueries.fromCursor(cursor), filter)) {
                matchCount++;
            }
        }
        setLoadingState(matchCount, false);
    }

    @Override
    public final void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {

    }

    /**
     * The label follows the seek bar during a drag, but the query reruns only on release, so one
     * drag causes one reload rather than one per step. The listener keeps the callbacks passed to
     * it because inside this class "this" refers to the listener.
     */
    public final class MatchPercentListener implements SeekBar.OnSeekBarChangeListener {
        LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks;

        public MatchPercentListener(LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks) {
            this.loaderCallbacks = loaderCallbacks;
        }

        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            filter.colorMatchPercentage = progress;
            matchPercentLabel.setText(filter.colorMatchPercentage + getString(R.string.label_match_percentage));
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            getSupportLoaderManager().restartLoader(0, null, loaderCallbacks);
        }
    }
}
