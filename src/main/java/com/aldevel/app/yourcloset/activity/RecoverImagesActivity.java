/*
 * Walks the user one at a time through image files in the app's external files directory that no
 * item or outfit row refers to, letting each be saved as clothes, saved as an outfit or skipped.
 * On resume a database query lists known image locations, and filterPendingImages diffs them
 * against the files, stores the pending names and emits state 0. Button taps publish
 * RecoverActions that handleAction processes on an io thread, making a thumbnail and inserting a
 * row. It then emits a state that the main thread turns into the next image, a spinner or a
 * failure toast. Subscriptions live from onResume to onPause.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.ActivityKt;
import com.aldevel.app.yourcloset.Resources;
import com.aldevel.app.yourcloset.image.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.inject.Inject;

public final class RecoverImagesActivity extends AppCompatActivity {

    @Inject
    public com.squareup.sqlbrite2.BriteDatabase db;
    /**
     * Carries taps from the three click listeners to handleAction; completed in onDestroy.
     */
    public io.reactivex.subjects.Subject<RecoverAction> actionSubject;
    /**
     * Fed by handleAction on an io thread and by filterPendingImages; observed on the main thread
     * so the handler can touch views.
     */
    public io.reactivex.subjects.Subject<Integer> stateSubject;

    private io.reactivex.disposables.Disposable imagesSubscription;
    private io.reactivex.disposables.Disposable actionSubscription;
    private io.reactivex.disposables.Disposable stateSubscription;
    // Left at its default of 0, the type for clothes
    int clothesType;
    final int outfitType = 1;
    final int ignoreType = 3;

    /**
     * Queue of pending file names whose head is the image on screen. Synchronized because
     * handleAction edits it on an io thread while showNextImage reads it on the main thread.
     */
    private List<String> imagePaths = Collections.synchronizedList(new ArrayList<String>());
    private HashMap viewCache;

    public final io.reactivex.subjects.Subject<RecoverAction> getActionSubject() {
        return this.actionSubject;
    }

    /**
     * Looks each id up once and keeps the result; a null from findViewById is stored but counts as
     * a miss, so that id is looked up again next time.
     */
    public final View findCachedView(int id) {
        if (this.viewCache == null) {
            this.viewCache = new HashMap();
        }
        View view = (View) this.viewCache.get(Integer.valueOf(id));
        if (view == null) {
            view = this.findViewById(id);
            this.viewCache.put(Integer.valueOf(id), view);
        }
        return view;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_recover_images);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Injection and subject creation must happen before onResume, which reads db and
        // subscribes to both subjects.
        ActivityKt.getApp(this).getClosetUpComponent().inject(this);
        this.actionSubject = io.reactivex.subjects.PublishSubject.create();
        this.stateSubject = io.reactivex.subjects.PublishSubject.create();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including ones it does not act on.
        Integer itemId = null;
        if (item != null) {
            itemId = item.getItemId();
        }

        if (itemId != null && itemId.intValue() == android.R.id.home) {
            this.onBackPressed();
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        this.actionSubject.onComplete();
        this.stateSubject.onComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first result matters: filterPendingImages disposes this subscription once it
        // has built the queue. The query is registered on the item table, while the union also
        // reads looks, where outfits are stored.
        this.imagesSubscription = this.db.createQuery("item", "select image_location from item union all select image_location from looks")
                .mapToList(ImageLocationMapper.INSTANCE)
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(new io.reactivex.functions.Consumer() {
                    @Override
                    public final void accept(Object o) {
                        filterPendingImages(RecoverImagesActivity.this, (List) o);
                    }
                });

        // observeOn delivers actions one at a time in emission order, so thumbnail creation and
        // inserts for two taps never overlap.
        this.actionSubscription = this.actionSubject.observeOn(io.reactivex.schedulers.Schedulers.io()).subscribe(new io.reactivex.functions.Consumer() {
            @Override
            public final void accept(Object o) {
                handleAction(RecoverImagesActivity.this, (RecoverAction) o);
            }
        });

        // 0: show the next image, 1: show the loading panel, 2: saving failed
        this.stateSubscription = this.stateSubject.observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()).subscribe(new io.reactivex.functions.Consumer() {
            @Override
            public final void accept(Object o) {
                Integer status = (Integer) o;
                // A null or any code other than 0, 1 or 2 is ignored.
                if (status != null && status.intValue() == 0) {
                    showNextImage(RecoverImagesActivity.this);
                } else if (status != null && status.intValue() == 1) {
                    ProgressBar loadingPanel = (ProgressBar) RecoverImagesActivity.this.findCachedView(Resources.Ids.loadingPanel);
                    loadingPanel.setVisibility(View.VISIBLE);
                } else if (status != null && status.intValue() == 2) {
                    Toast.makeText(RecoverImagesActivity.this, "Failed to save this image. Moving to next...", Toast.LENGTH_SHORT).show();
                    showNextImage(RecoverImagesActivity.this);
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // After disposal, taps made while paused still reach actionSubject, which as a
        // PublishSubject with no subscriber drops them.
        if (this.imagesSubscription != null) {
            this.imagesSubscription.dispose();
        }

        if (this.actionSubscription != null) {
            this.actionSubscription.dispose();
        }

        if (this.stateSubscription != null) {
            this.stateSubscription.dispose();
        }
    }

    /**
     * Shows the head of the queue without removing it; handleAction removes the path once
     * processed, so the next call shows the following name. Example: queue [a.jpg, b.jpg] shows
     * a.jpg, a tap removes it and emits 0, and b.jpg appears. On an empty queue the buttons are
     * detached and a dialog appears; the spinner is hidden in both cases.
     */
    public static final void showNextImage(RecoverImagesActivity activity) {
        List<String> paths = activity.imagePaths;
        String path = paths.isEmpty() ? null : paths.get(0);

        if (path != null) {
            ((ImageView) activity.findCachedView(Resources.Ids.repairImage)).setImageURI(ImageUtils.getExternalFileUri(activity, path));
            ((Button) activity.findCachedView(Resources.Ids.actionAsClothes)).setOnClickListener(new AsClothesClickListener(activity, path));
            ((Button) activity.findCachedView(Resources.Ids.actionAsOutfit)).setOnClickListener(new AsOutfitClickListener(activity, path));
            ((Button) activity.findCachedView(Resources.Ids.actionIgnore)).setOnClickListener(new IgnoreClickListener(activity, path));
        } else {
            ((Button) activity.findCachedView(Resources.Ids.actionAsClothes)).setOnClickListener(null);
            ((Button) activity.findCachedView(Resources.Ids.actionAsOutfit)).setOnClickListener(null);
            ((Button) activity.findCachedView(Resources.Ids.actionIgnore)).setOnClickListener(null);
            new AlertDialog.Builder(activity).setTitle("No Images Remaining").setMessage("No Images left to Recover").setPositiveButton("OK", null).show();
        }

        ProgressBar loadingPanel = (ProgressBar) activity.findCachedView(Resources.Ids.loadingPanel);
        loadingPanel.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs on an io thread. A failed thumbnail drops the path and reports state 2 without
     * inserting, and an ignored image gets neither thumbnail nor row. Clothes go into the item
     * table and outfits into looks, each storing the file name and its thumbnail path.
     */
    public static final void handleAction(RecoverImagesActivity activity, RecoverAction action) {
        // A second tap on a picture already filed finds it gone from the queue.
        if (!activity.imagePaths.contains(action.path)) {
            return;
        }
        String thumbPath = null;
        if (action.type != activity.ignoreType) {
            try {
                thumbPath = ImageUtils.createThumbnail(activity, action.path);
            } catch (Exception e) {
                activity.imagePaths.remove(action.path);
                activity.stateSubject.onNext(2);
                return;
            }
        }

        int type = action.type;
        if (type == activity.clothesType) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("image_location", action.path);
            insertValues.put("thumbnail_location", thumbPath);
            activity.db.insert("item", insertValues);
        } else if (type == activity.outfitType) {
            ContentValues insertValues = new ContentValues();
            insertValues.put("image_location", action.path);
            insertValues.put("thumbnail_location", thumbPath);
            activity.db.insert("looks", insertValues);
        }

        activity.imagePaths.remove(action.path);
        activity.stateSubject.onNext(0);
    }

    /**
     * Runs on the main thread with the known image_location values. Matching is by bare file name,
     * so a stored location must equal the file name exactly to count as known. Example: files
     * a.jpg, a_thumbnail.webp and b.jpg with known [a.jpg] leave [b.jpg].
     */
    public static final void filterPendingImages(RecoverImagesActivity activity, List<String> knownImages) {
        File[] files = activity.getExternalFilesDir(null).listFiles();

        // Skip the thumbnails, only the full images can be recovered
        List<File> imageFiles = new ArrayList<>();
        for (File file : files) {
            if (!file.getName().endsWith("thumbnail.webp")) {
                imageFiles.add(file);
            }
        }

        List<String> fileNames = new ArrayList<>(imageFiles.size());
        for (File file : imageFiles) {
            fileNames.add(file.getName());
        }

        // Keep the images that no item or outfit refers to
        List<String> pending = new ArrayList<>();
        for (String name : fileNames) {
            if (!knownImages.contains(name)) {
                pending.add(name);
            }
        }

        // The queue is rebuilt wholesale, so each resume restarts from the files and rows present
        // now.
        activity.imagePaths = Collections.synchronizedList(new ArrayList<>(pending));
        // Disposing after the first result stops later database changes, such as this screen's own
        // inserts, from rebuilding the queue mid-session.
        if (activity.imagesSubscription != null) {
            activity.imagesSubscription.dispose();
        }

        // State 0 shows the head of the new queue, or the no-images dialog if it is empty.
        activity.stateSubject.onNext(0);
    }
}
