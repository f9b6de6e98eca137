/*
 * Lets the user take or pick a new picture for one closet item and save it in place of the old
 * one. Menu actions start the camera or gallery flow. Each flow first checks storage permission,
 * and the camera flow also checks camera permission; a granted permission result re-enters the
 * same flow. The chosen picture comes back through onActivityResult and is re-encoded off the main
 * thread by one of two AsyncTasks. The result is stored in imageFile and shown as a preview.
 * Applying writes imageFile's name and a new thumbnail into the item's database row, keyed by the
 * id from the launch intent.
 */
package com.aldevel.app.yourcloset.activity;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.ActivityKt;
import com.aldevel.app.yourcloset.image.ImageUtils;
import com.aldevel.app.yourcloset.image.PermissionUtils;

import java.io.File;
import java.io.IOException;

public final class ReplaceImageActivity extends AppCompatActivity {

    /**
     * Set by the inject call in onCreate, so it must not be used before that call has run.
     */
    public com.squareup.sqlbrite2.BriteDatabase database;
    /**
     * Converted picture for the item. It is null until an import task finishes, and an import that
     * yields nothing sets it back to null.
     */
    File imageFile;
    /**
     * File the camera app is told to write into; onActivityResult hands it to ImportFileTask when
     * the camera result arrives.
     */
    File captureFile;

    /**
     * Row id of the item being edited; stays -1 when the launch intent carries no "item_id" extra.
     */
    private int itemId = -1;
    /**
     * Result codes (gallery 1, camera 0) and permission codes (gallery 0, camera 1, storage 3)
     * arrive in separate callbacks, so equal numbers across the two groups do not collide.
     */
    private final int galleryRequestCode = 1;
    private final int galleryPermissionRequestCode = 0;
    private final int cameraPermissionRequestCode = 1;
    private final int cameraRequestCode = 0;
    private final int storagePermissionRequestCode = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_replace_image);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The database field is only filled once this injection has run.
        ActivityKt.getApp(this).getClosetUpComponent().inject(this);

        Intent intent = getIntent();
        itemId = intent.getIntExtra("item_id", -1);
    }

    // Returns true when storage access is already granted; otherwise asks for it and returns false.
    private boolean requestStoragePermission(int permissionCode) {
        // When a rationale should be shown, the dialog only offers to open settings and makes no
        // request, so the caller just gets false and waits for the user to come back.
        if ((android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE))
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(this)
                        .setTitle("Storage permission")
                        .setMessage("App needs permission to store the pictures on device storage. " +
                                "Please enable the permission in Android App settings")
                        .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int i) {
                                PermissionUtils.openAppSettings(getBaseContext());
                            }
                        })
                        .show();
            } else {
                // The given code returns in onRequestPermissionsResult, which picks the flow to
                // resume.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionCode);
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * The camera flow can take up to three passes: one for storage access, one for camera access
     * and one to launch. Each missing permission starts its own request, and a grant calls this
     * method again.
     */
    private void dispatchTakePicture() {
        if (requestStoragePermission(storagePermissionRequestCode)) {
            if ((android.support.v4.content.ContextCompat.checkSelfPermission(this,
                    Manifest.permission.CAMERA))
                    != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    new AlertDialog.Builder(this)
                            .setTitle("Camera permission")
                            .setMessage("App needs permission to capture pictures using the camera. " +
                                    "Please enable the permission in Android App settings")
                            .setPositiveButton("Accept", new OpenSettingsClickListener(this))
                            .show();
                } else {
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA}, cameraPermissionRequestCode);
                }
            } else {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                // Without an app that can handle the capture intent, nothing happens and no file
                // is created.
                if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
                    try {
                        // If creating the file throws, a toast is shown and the launch below is
                        // skipped only when captureFile is still null.
                        captureFile = ImageUtils.createImageFile(this);
                    } catch (IOException e) {
                        Toast.makeText(getBaseContext(), "Oops: something went wrong", Toast.LENGTH_SHORT).show();
                    }

                    if (captureFile != null) {
                        // The camera writes the full picture into captureFile, and onActivityResult
                        // reads that field, not the returned intent.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(captureFile));
                        // The result comes back under cameraRequestCode (0).
                        startActivityForResult(takePictureIntent, cameraRequestCode);
                    }
                }
            }
        }
    }

    /**
     * The gallery only needs storage access. Its grant arrives under galleryPermissionRequestCode,
     * so it resumes this method rather than the camera flow.
     */
    private void pickFromGallery() {
        if (requestStoragePermission(galleryPermissionRequestCode)) {
            Intent pickPictureIntent = new Intent(Intent.ACTION_PICK,
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            // Asks the picker for a single image.
            pickPictureIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            startActivityForResult(pickPictureIntent, galleryRequestCode);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.replace_image, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Boxed so that a null item falls through to return false instead of throwing.
        Integer itemId = item != null ? item.getItemId() : null;
        if (itemId != null && itemId == R.id.action_replace_camera) {
            dispatchTakePicture();
            return true;
        } else if (itemId != null && itemId == R.id.action_replace_gallery) {
            pickFromGallery();
            return true;
        } else if (itemId != null && itemId == R.id.action_apply_replace) {
            // Both columns come from imageFile's name, and createThumbnail derives the thumbnail
            // from that same name. Any exception from the thumbnail or the update shows a toast
            // and keeps the screen open. finish only runs after the update returns.
            try {
                ContentValues values = new ContentValues(2);
                values.put("image_location",
                        imageFile != null ? imageFile.getName() : null);
                values.put("thumbnail_location",
                        ImageUtils.createThumbnail(this, imageFile != null ? imageFile.getName() : null));
                // Only the row whose _id equals itemId is targeted, passed as a string bind
                // argument.
                database.update("item", values,
                        "_id = ?",
                        Integer.toString(this.itemId));
                finish();
            } catch (Exception e) {
                Toast.makeText(this, R.string.toast_message_unknown_saving_error, Toast.LENGTH_SHORT).show();
            }
            return true;
        } else if (itemId != null && itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }

        // Unhandled items return false so the framework can process them.
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each branch resumes its flow only when the first result is granted. An empty array, as
        // from a cancelled request, or a denial does nothing. The storage code resumes the camera
        // flow because only dispatchTakePicture requests with it.
        if (requestCode == galleryPermissionRequestCode) {
            if (!(grantResults.length == 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                pickFromGallery();
            }
        } else if (requestCode == cameraPermissionRequestCode) {
            if (!(grantResults.length == 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePicture();
            }
        } else if (requestCode == storagePermissionRequestCode){
            if (!(grantResults.length == 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                dispatchTakePicture();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera's returned intent is ignored; the picture is read from captureFile.
        if (requestCode == cameraRequestCode && resultCode == Activity.RESULT_OK) {
            new ImportFileTask().execute(captureFile);
        }

        if (requestCode == galleryRequestCode && resultCode == Activity.RESULT_OK) {
            // A selection may come back either as ClipData or as a single data Uri.
            ClipData clipData = data != null ? data.getClipData() : null;
            Uri[] uris = null;
            if (clipData == null) {
                Uri uri = data != null ? data.getData() : null;
                if (uri != null) {
                    uris = new Uri[] {uri};
                }
            } else {
                uris = new Uri[0];
                for (int i = 0, size = clipData.getItemCount(), last = size - 1; i <= last; ++i) {
                    ClipData.Item item = clipData.getItemAt(i);
                    Uri uri = item.getUri();
                    uris = new Uri[] {uri};
                }
            }

            // Import only starts when at least one Uri was found, so a pick with no data does
            // nothing.
            if (uris != null && uris.length != 0) {
                new ImportUriTask().execute(uris);
            }
        }
    }

    /**
     * Turns a gallery Uri into a scaled bitmap on a background thread, saves it as WebP in a new
     * app image file and previews it. The loading panel stays visible while the task runs.
     */
    public final class ImportUriTask extends AsyncTask<Uri, Void, File> {
        @Override
        protected void onPreExecute() {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected File doInBackground(Uri... params) {
            // Returns the first Uri that decodes and saves. A null bitmap or an IOException moves
            // on to the next Uri, and null comes back if none succeed.
            for (Uri uri : params) {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageUtils.loadScaledBitmap(getBaseContext(), uri);
                    if (bitmap == null) {
                        continue;
                    }

                    File dstFile = ImageUtils.createImageFile(getBaseContext());
                    ImageUtils.saveBitmapAsWebp(getBaseContext(), bitmap, dstFile.getName());
                    // The exists check makes a save that left no file fall through to the next
                    // input.
                    if (dstFile.exists()) {
                        return dstFile;
                    }
                } catch (IOException e) {
                    // skip images that cannot be imported
                } finally {
                    // The bitmap is recycled on every path, including the early return, because
                    // its pixels have already been written by then.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(File result) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
            progressBar.setVisibility(View.INVISIBLE);
            // Replaces any earlier pick, even with null when nothing could be imported.
            imageFile = result;
            ImageView replacementItem = (ImageView) findViewById(R.id.replacementItemImage);
            replacementItem.setImageURI(ImageUtils.getFileUri(result != null ? result.getAbsolutePath() : null));
        }
    }

    /**
     * Same pipeline as ImportUriTask, but it starts from the camera's file and decodes it with
     * decodeRotatedFile instead of loading a scaled Uri.
     */
    public final class ImportFileTask extends AsyncTask<File, Void, File> {
        @Override
        protected void onPreExecute() {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected File doInBackground(File... params) {
            // The first file that decodes and saves wins. Failures skip to the next file, and null
            // is returned if none work.
            for (File file : params) {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageUtils.decodeRotatedFile(file);
                    if (bitmap == null) {
                        continue;
                    }

                    File dstFile = ImageUtils.createImageFile(getBaseContext());
                    ImageUtils.saveBitmapAsWebp(getBaseContext(), bitmap, dstFile.getName());
                    if (dstFile.exists()) {
                        return dstFile;
                    }
                } catch (IOException e) {
                    // skip images that cannot be imported
                } finally {
                    // Recycled on every path once the pixels are saved or the attempt has failed.
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(File result) {
            ProgressBar progressBar = (ProgressBar) findViewById(R.id.loadingPanel);
            progressBar.setVisibility(View.INVISIBLE);
            // Camera imports also replace imageFile, so the last finished import, whether from
            // camera or gallery, is what the apply action saves.
            imageFile = result;
            ImageView replacementItem = (ImageView) findViewById(R.id.replacementItemImage);
            replacementItem.setImageURI(ImageUtils.getFileUri(result != null ? result.getAbsolutePath() : null));
        }
    }
}
