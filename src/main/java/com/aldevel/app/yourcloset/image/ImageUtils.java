/*
 * Decodes, rotates, thumbnails, saves, exports, shares and deletes closet images, most of them
 * stored under the app's external files directory, and estimates a bitmap's dominant color. Images
 * come in through loadScaledBitmap (content Uri) or decodeRotatedFile (File); both downsample
 * until neither side exceeds MAX_IMAGE_DIM and then turn the pixels upright. saveBitmapAsWebp
 * writes a bitmap under a relative name, and createThumbnail reads such a file back and writes a
 * 200-pixel-wide copy beside it. exportWatermarkedJpeg draws a stored image onto a larger canvas
 * with a strip below it and writes a JPEG to a public Pictures subfolder, which shareImage then
 * offers through a chooser. The native "webp" library is loaded at class initialization for the
 * encoder used below API 23.
 */
package com.aldevel.app.yourcloset.image;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore.Images.ImageColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.model.Outfit;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Utility methods to work with Bitmaps.
 */
public final class ImageUtils {

    static {
        // Runs once when the class initializes, so the native encoder is ready before any method
        // runs; if the library cannot be loaded, initializing this class fails.
        System.loadLibrary("webp");
    }

    public static final Bitmap.CompressFormat WEBP_FORMAT = Bitmap.CompressFormat.WEBP;

    /**
     * Largest width or height either decode method lets through; larger images are subsampled
     * until both sides fit.
     */
    private static final int MAX_IMAGE_DIM = 2048;

    /**
     * Samples a grid over the middle half of the bitmap and groups each sample with every existing
     * color within distance 30. It returns the group key with the highest count, or 0 for a null
     * bitmap or when no pixel is sampled, as with a 1-pixel-wide bitmap where the loop range is
     * empty.
     */
    public static int getDominantColor(Bitmap bitmap) {
        if (bitmap == null) {
            return 0;
        }

        final int width = bitmap.getWidth();
        final int height = bitmap.getHeight();
        // The step is width/20 in integer arithmetic, floored at 1 so narrow bitmaps still
        // advance. For width 400 the step is 20 and x runs 100, 120 … 280, giving 10 columns.
        final int widthIncrement = Math.max(1, (width / 10) / 2);
        final int heightIncrement = Math.max(1, (height / 10) / 2);

        final Map<Integer, Integer> colorMap = new ArrayMap<>();

        // Bounds run from a quarter to three quarters of each side, exclusive; for width 400 that
        // is 100 up to 299.
        for (int widthIndex = width / 4; widthIndex < width / 2 + width / 4; widthIndex += widthIncrement) {
            for (int heightIndex = height / 4; heightIndex < height / 2 + height / 4; heightIndex += heightIncrement) {
                int color = bitmap.getPixel(widthIndex, heightIndex);

                boolean colorFound = false;
                // Every existing key within distance 30 is incremented, so a single sample can
                // count toward more than one group.
                for (Integer key : colorMap.keySet()) {
                    if (ColorDistance.colorDistance(color, key) <= 30) {
                        colorMap.put(key, colorMap.get(key) + 1);
                        colorFound = true;
                    }
                }

                if (!colorFound) {
                    // A new group is keyed by the first color that fell outside all others, and
                    // later nearby samples are measured against that color.
                    colorMap.put(new Integer(color), new Integer(1));
                }
            }
        }

        int finalColor = 0;
        int greatestColorValue = 0;
        // The strict comparison keeps the first key reaching the top count, so on a tie the
        // earlier key in iteration order wins.
        for (Integer key : colorMap.keySet()) {
            Integer colorValue = colorMap.get(key);
            if (colorValue > greatestColorValue) {
                greatestColorValue = colorValue;
                finalColor = key;
            }
        }

        return finalColor;
    }

    /**
     * Returns null for a null Uri. If opening or decoding fails, it returns whatever bitmap was
     * decoded so far, which may be null. A failed orientation lookup leaves the bitmap unrotated.
     * Only an IOException from closing the descriptor reaches the caller.
     */
    @Nullable
    public static Bitmap loadScaledBitmap(Context context, Uri imageUri) throws IOException {
        Bitmap scaledBitmap = null;
        if (imageUri == null) {
            return scaledBitmap;
        }

        ParcelFileDescriptor fileDescriptor = null;
        try {
            fileDescriptor = context.getContentResolver().openFileDescriptor(imageUri, "r");
            FileDescriptor fd = fileDescriptor.getFileDescriptor();

            BitmapFactory.Options inJustDecodeBounds = new BitmapFactory.Options();
            inJustDecodeBounds.inJustDecodeBounds = true;

            // This first pass only fills outWidth and outHeight without allocating pixels. The
            // same options object is then switched to a real decode.
            BitmapFactory.decodeFileDescriptor(fd, null, inJustDecodeBounds);
            inJustDecodeBounds.inJustDecodeBounds = false;
            inJustDecodeBounds.inMutable = true;

            inJustDecodeBounds.inSampleSize = 1;

            if (inJustDecodeBounds.outWidth > MAX_IMAGE_DIM ||
                    inJustDecodeBounds.outHeight > MAX_IMAGE_DIM) {
                // The integer-division guess can fall short, so the loop raises it until both
                // scaled sides fit. For a 5000x3000 image the guess is max(2, 1) = 2; 2*2048 =
                // 4096 is below 5000, so it becomes 3, and 3*2048 = 6144 covers both sides.
                inJustDecodeBounds.inSampleSize =
                        Math.max(inJustDecodeBounds.outWidth / MAX_IMAGE_DIM,
                                inJustDecodeBounds.outHeight / MAX_IMAGE_DIM);

                while (inJustDecodeBounds.inSampleSize * MAX_IMAGE_DIM < inJustDecodeBounds.outWidth ||
                        inJustDecodeBounds.inSampleSize * MAX_IMAGE_DIM < inJustDecodeBounds.outHeight) {
                    inJustDecodeBounds.inSampleSize++;
                }
            }
            // Decodes from the same descriptor a second time; a null result ends the method with
            // null before any rotation.
            scaledBitmap = BitmapFactory.decodeFileDescriptor(fd, null, inJustDecodeBounds);
            if (scaledBitmap == null) {
                return null;
            }
            try {
                // Reads the MediaStore orientation in degrees for this Uri. A null cursor or an
                // empty result leaves orientation at 0, and any query failure is swallowed by the
                // catch below.
                final Cursor exifCursor =
                        context.getContentResolver().query(
                                imageUri,
                                new String[]{ImageColumns.ORIENTATION},
                                null, null, null
                        );
                int orientation = 0;
                if (exifCursor != null) {
                    if (exifCursor.moveToFirst()) {
                        orientation = exifCursor.getInt(0);
                    }
                    exifCursor.close();
                }

                if (orientation != 0) {
                    Matrix matrix = new Matrix();
                    // Rotating about the centre with filtering; createBitmap sizes the result to
                    // the rotated bounds, so 90 or 270 degrees swaps width and height.
                    matrix.setRotate(orientation, scaledBitmap.getWidth() / 2f, scaledBitmap.getHeight() / 2f);

                    Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                            scaledBitmap.getHeight(), matrix, true);

                    // createBitmap can hand back the same instance, so the source is recycled only
                    // when a distinct bitmap was produced.
                    if (rotatedBitmap != scaledBitmap) {
                        scaledBitmap.recycle();
                    }

                    scaledBitmap = rotatedBitmap;
                }
            } catch (Exception ex) {
            }
            return scaledBitmap;
        } catch (Exception ex) {
            return scaledBitmap;
        } finally {
            // Closing runs on every path, including the early null return after a failed decode.
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        }
    }

    /**
     * Draws the view at its current size into a new ARGB_8888 bitmap; the view must already be
     * laid out, because a zero width or height makes createBitmap throw.
     */
    public static Bitmap captureView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Uses the same two-pass subsampling as loadScaledBitmap, but reads the path directly and
     * takes rotation from the file's EXIF tag. It returns null for a missing file or one that
     * cannot be decoded, and returns the unrotated bitmap if EXIF reading fails.
     */
    public static Bitmap decodeRotatedFile(@NonNull File imageFile) {
        Bitmap scaledBitmap = null;
        if (!imageFile.exists()) {
            return scaledBitmap;
        }

        BitmapFactory.Options inJustDecodeBounds = new BitmapFactory.Options();
        inJustDecodeBounds.inJustDecodeBounds = true;

        // Bounds-only pass that fills outWidth and outHeight for the sample-size calculation
        // below.
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), inJustDecodeBounds);
        inJustDecodeBounds.inJustDecodeBounds = false;
        inJustDecodeBounds.inMutable = true;

        inJustDecodeBounds.inSampleSize = 1;

        if (inJustDecodeBounds.outWidth > MAX_IMAGE_DIM ||
                inJustDecodeBounds.outHeight > MAX_IMAGE_DIM) {
            inJustDecodeBounds.inSampleSize =
                    Math.max(inJustDecodeBounds.outWidth / MAX_IMAGE_DIM,
                            inJustDecodeBounds.outHeight / MAX_IMAGE_DIM);

            while (inJustDecodeBounds.inSampleSize * MAX_IMAGE_DIM < inJustDecodeBounds.outWidth ||
                    inJustDecodeBounds.inSampleSize * MAX_IMAGE_DIM < inJustDecodeBounds.outHeight) {
                inJustDecodeBounds.inSampleSize++;
            }
        }

        scaledBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), inJustDecodeBounds);

        try {
            int orientation = 0;

            ExifInterface exifInterface = new ExifInterface(imageFile.getAbsolutePath());
            int exifOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);

            // Only the three pure rotation codes are mapped to degrees; mirrored, transposed,
            // normal or unknown codes fall to default and leave the image as decoded.
            switch (exifOrientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    orientation = 90;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_180: {
                    orientation = 180;
                    break;
                }

                case ExifInterface.ORIENTATION_ROTATE_270: {
                    orientation = 270;
                    break;
                }

                default: {
                    break;
                }
            }

            if (orientation != 0) {
                Matrix matrix = new Matrix();
                matrix.setRotate(orientation, scaledBitmap.getWidth() / 2f, scaledBitmap.getHeight() / 2f);

                Bitmap rotatedBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, scaledBitmap.getWidth(),
                        scaledBitmap.getHeight(), matrix, true);

                // Recycles the source only when createBitmap produced a new instance, the same
                // guard as in loadScaledBitmap.
                if (rotatedBitmap != scaledBitmap) {
                    scaledBitmap.recycle();
                }

                scaledBitmap = rotatedBitmap;
            }
        } catch (Exception ex) {
        }
        return scaledBitmap;
    }

    /**
     * Resolves a name relative to the app's external files directory and returns a file Uri only
     * when the file exists; a null name or a missing file gives null.
     */
    public static Uri getExternalFileUri(Context context, String fileLocation) {
        if (fileLocation != null) {
            File file = new File(context.getExternalFilesDir(null), fileLocation);
            return file.exists() ? Uri.fromFile(file) : null;
        }
        return null;
    }

    /**
     * Treats the argument as a full path rather than a name under the external files directory;
     * null or missing gives null.
     */
    public static Uri getFileUri(String fileLocation) {
        if (fileLocation != null) {
            File imageFile = new File(fileLocation);
            return imageFile.exists() ? Uri.fromFile(imageFile) : null;
        }
        return null;
    }

    /**
     * Reserves an empty ".webp" file with a generated name in the external files directory. It
     * throws if that directory is unavailable or cannot be created, or if createNewFile reports
     * that the name is already taken.
     */
    public static File createImageFile(Context context) throws IOException {
        String imageFileName = generateFileName();
        File externalDir = context.getExternalFilesDir(null);
        if (externalDir == null || (!externalDir.exists() && !externalDir.mkdirs())) {
            throw new IOException("External Files Dir does not exist");
        }
        File image = new File(externalDir, imageFileName + ".webp");

        if (image.createNewFile()) {
            return image;
        } else {
            throw new IOException("File with same name already exists on filesystem: " +
                    image.getAbsolutePath());
        }
    }

    /**
     * Returns the written JPEG, or null when the export folder cannot be made, the output cannot
     * be created, the source does not decode, or an IOException or SecurityException occurs.
     */
    @Nullable
    public static File exportWatermarkedJpeg(Context context, String imageLocation, int bgColor,
                                             boolean exportWithWatermark) {
        String imageFileName = generateFileName();

        File exportPath = new File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "YourCloset");

        if (!exportPath.exists()) {
            if (!exportPath.mkdirs()) {
                return null;
            }
        }

        Bitmap bitmap = null;
        Bitmap watermarkedBitmap = null;
        try {
            File imageFile = new File(context.getExternalFilesDir(null), imageLocation);
            File outputFile = new File(exportPath, imageFileName + ".jpg");
            // createNewFile returns false when the name already exists; the IOException thrown
            // then is caught below and ends in null.
            if (outputFile.createNewFile()) {
                FileOutputStream fos = new FileOutputStream(outputFile);
                bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

                // An undecodable source leaves the output empty, so the new file is closed and
                // deleted before returning.
                if (bitmap == null) {
                    fos.close();
                    outputFile.delete();
                    return null;
                }

                // Scales padding and text size against a 1024x768 reference. A 2048x1536 image
                // gives scalers of 2 and 2, an average of 2, so padding is 20 and the font is 40.
                float widthScaler = bitmap.getWidth() / 1024f;
                float heightScaler = bitmap.getHeight() / 768f;

                float overallScaler = (widthScaler + heightScaler) / 2;
                int padding = (int) (overallScaler * 10f);
                int fontSize = (int) (overallScaler * 20f);

                Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                textPaint.setColor(Color.BLACK);
                textPaint.setTextSize(fontSize);
                textPaint.setFakeBoldText(true);

                String watermarkText = "www.wardrobe.example";

                Rect textBounds = new Rect();
                textPaint.getTextBounds(watermarkText, 0, watermarkText.length(), textBounds);

                // The canvas is taller than the source by the text height plus padding, which
                // forms the strip under the image.
                watermarkedBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight() + textBounds.height() + padding, bitmap.getConfig());
                Canvas canvas = new Canvas(watermarkedBitmap);
                // Filling first means transparent source pixels show bgColor, since the JPEG
                // output keeps no alpha.
                canvas.drawColor(bgColor);
                canvas.drawBitmap(bitmap, 0, 0, null);

                Paint paint = new Paint();
                // Either branch yields bgColor, so the strip matches the background fill.
                paint.setColor(bgColor == Color.WHITE ? Color.WHITE : bgColor);
                canvas.drawRect(0, bitmap.getHeight(), watermarkedBitmap.getWidth(), watermarkedBitmap.getHeight(), paint);
                if (exportWithWatermark) {
                    // Right-aligns the text inside the padding; the baseline sits padding pixels
                    // above the bottom edge.
                    canvas.drawText(watermarkText,
                            watermarkedBitmap.getWidth() - padding - textBounds.width(),
                            watermarkedBitmap.getHeight() - padding, textPaint);
                }

                watermarkedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();
                return outputFile;
            } else {
                throw new IOException("Unable to create file on filesystem");
            }
        } catch (IOException ex) {
        } catch (SecurityException ex) {
        } finally {
            // Both bitmaps are recycled on every path, including success, because the JPEG already
            // holds the pixels.
            if (bitmap != null) {
                bitmap.recycle();
            }

            if (watermarkedBitmap != null) {
                watermarkedBitmap.recycle();
            }
        }
        return null;
    }

    /**
     * Builds "YC_" plus a default-locale timestamp to the second plus a random suffix.
     * Math.random()*8999 truncates to 0 … 8998, so the suffix is always four digits from 1000 to
     * 9998, which makes clashes within one second unlikely.
     */
    private static String generateFileName() {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        int suffix = (int) (Math.random() * 8999) + 1000;
        return "YC_" + timeStamp + "_" + suffix;
    }

    /**
     * On API 23 and above, uses the platform WEBP encoder at quality 90. Below that it copies raw
     * pixels and encodes them losslessly with the native library. Any IOException is rethrown
     * unchecked.
     */
    public static void saveBitmapAsWebp(Context context, Bitmap bitmap, String fileLocation) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final File file = new File(context.getExternalFilesDir(null), fileLocation);
                FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
                bitmap.compress(WEBP_FORMAT, 90, fos);
                fos.close();
            } else {
                // The buffer is sized to the bitmap's allocation, and the row stride of width*4
                // bytes matches 4-byte-per-pixel bitmaps such as ARGB_8888.
                final ByteBuffer buffer = ByteBuffer.allocateDirect(BitmapCompat.getAllocationByteCount(bitmap));
                bitmap.copyPixelsToBuffer(buffer);
                byte[] webpByteArray = com.google.webp.libwebp.WebPEncodeLosslessRGBA(buffer.array(), bitmap.getWidth(), bitmap.getHeight(),
                        bitmap.getWidth() * 4);

                final File file = new File(context.getExternalFilesDir(null), fileLocation);
                FileOutputStream fos = new FileOutputStream(file.getAbsolutePath());
                fos.write(webpByteArray);
                fos.close();
            }
        } catch (IOException ex) {
            // sneakyThrow never returns; writing throw lets the compiler treat this branch as
            // ending the method.
            throw ImageUtils.<RuntimeException>sneakyThrow(ex);
        }
    }

    /**
     * For each item, removes its image and its thumbnail from the external files directory; names
     * whose files are absent are skipped.
     */
    public static void deleteItemImages(Context context, List<ClosetItem> items) {
        for (ClosetItem closetItem : items) {
            deleteFile(context, closetItem.imageLocation);
            deleteFile(context, closetItem.thumbnailLocation);
        }
    }

    /**
     * Writes to a full path at JPEG quality 100; an IOException is only printed, so the caller
     * cannot tell that writing failed.
     */
    public static void saveBitmapAsJpeg(Bitmap bitmap, String destinationPath) {
        try {
            FileOutputStream fos = new FileOutputStream(destinationPath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives the thumbnail name by replacing ".webp" with "-thumbnail.webp"; a name without
     * ".webp" comes back unchanged, so the thumbnail is written under that same name. The returned
     * name is relative to the external files directory.
     */
    public static String createThumbnail(Context context, String originalFileName) {
        String thumbnailFileName = originalFileName.replace(".webp", "-thumbnail.webp");
        Bitmap bitmap = null;
        try {
            final File file = new File(context.getExternalFilesDir(null), originalFileName);

            FileInputStream fis = new FileInputStream(file.getAbsolutePath());
            bitmap = BitmapFactory.decodeStream(fis);
            fis.close();

            float thumbnailWidth = 200;
            float heightToWidthRatio = 1f * bitmap.getHeight() / bitmap.getWidth();
            // Keeps the aspect ratio at a fixed width of 200: a 1200x1600 source gives a ratio of
            // 1.333, so the height is 266.67, which is truncated to 266 below.
            float thumbnailHeight = thumbnailWidth * heightToWidthRatio;

            bitmap = Bitmap.createScaledBitmap(bitmap, (int) thumbnailWidth, (int) thumbnailHeight, false);
            saveBitmapAsWebp(context, bitmap, thumbnailFileName);
        } catch (IOException e) {
            // Read and write failures surface as an unchecked throw of the original IOException.
            throw ImageUtils.<RuntimeException>sneakyThrow(e);
        } finally {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        return thumbnailFileName;
    }

    /**
     * Builds the JPEG through exportWatermarkedJpeg; on null it shows an error toast instead of
     * opening the chooser.
     */
    public static void shareImage(Context context, String imageLocation, int bgColor, boolean exportWithWatermark) {
        File watermarkedImage = exportWatermarkedJpeg(context, imageLocation, bgColor, exportWithWatermark);

        if (watermarkedImage == null) {
            Toast.makeText(context, R.string.toast_message_unknown_error, Toast.LENGTH_SHORT).show();
        } else {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            // Attaches the exported file as a file Uri; getFileUri returns null only if the file
            // is gone by now.
            shareIntent.putExtra(Intent.EXTRA_STREAM, ImageUtils.getFileUri(watermarkedImage.getAbsolutePath()));
            context.startActivity(Intent.createChooser(
                    shareIntent, context.getString(R.string.intent_label_share_clothes)));
        }
    }

    /**
     * Same removal as deleteItemImages, applied to each outfit's image and thumbnail.
     */
    public static void deleteOutfitImages(Context context, List<Outfit> items) {
        for (Outfit outfit : items) {
            deleteFile(context, outfit.imageLocation);
            deleteFile(context, outfit.thumbnailLocation);
        }
    }


    /**
     * Paths are relative to the external files directory; the boolean returned by delete is not
     * checked.
     */
    private static void deleteFile(Context context, String fileLocation) {
        File file = new File(context.getExternalFilesDir(null), fileLocation);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Rethrows a checked exception without declaring it in the caller's signature.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws E {
        // The cast to E is unchecked and erased at runtime, so the original checked exception
        // propagates unchanged; callers pick RuntimeException as E so the compiler demands no
        // throws clause.
        throw (E) throwable;
    }
}
