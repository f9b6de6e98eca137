/*
 * Groups every closet item by color and shows the groups in a grid, with a seek bar setting how
 * close two colors must be to share a group. A CursorLoader reads all items newest first;
 * onLoadFinished picks group colors with groupItemsByColor, fills them with assignItemsToColors
 * and installs a new ColorGroupAdapter. Moving the bar changes threshold, and releasing it
 * restarts the loader to regroup; the save and restore buttons write threshold to default shared
 * preferences under color_threshold, which onCreate reads back.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.image.ColorDistance;
import com.aldevel.app.yourcloset.model.ClosetFilter;
import com.aldevel.app.yourcloset.model.ClosetItem;
import com.aldevel.app.yourcloset.query.ClosetItemQueries;
import com.aldevel.app.yourcloset.storage.ClosetContentProvider;
import com.aldevel.app.yourcloset.view.adapter.ColorGroupAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A fragment representing a list of Colors.
 */
public final class ColorSelectFragment extends android.support.v4.app.Fragment implements android.support.v4.app.LoaderManager.LoaderCallbacks<Cursor> {

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_ACTIVITY_STATE = "activity-state";
    RecyclerView recyclerView;
    SeekBar seekBar;
    public View thresholdView;
    private OnColorFilterListener listener;
    private int columnCount = 1;
    /**
     * Group key color to that group's items, iterated in hue order.
     */
    private Map<Integer, Set<ClosetItem>> colorItems = new LinkedHashMap<>();
    /**
     * The largest color distance at which two colors share a group. It is read from preferences in
     * onCreate(Bundle), with 17 as the default.
     */
    private int threshold = 17;
    /**
     * Both the preference default and the value the restore button sets.
     */
    private final int defaultThreshold = 17;


    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ColorSelectFragment() {
    }

    public static ColorSelectFragment newInstance(int activityState) {
        ColorSelectFragment fragment = new ColorSelectFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, 4);
        args.putInt(ARG_ACTIVITY_STATE, activityState);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Picks group colors greedily in item order: a color becomes a new key only if it is farther
     * than threshold from every existing key. With threshold 17, a color at distance 10 from a key
     * adds nothing, while one at 30 from all keys starts a group. Items arrive newest first, so
     * newer items seed the groups. Sets stay empty here for assignItemsToColors to fill.
     */
    private Map<Integer, Set<ClosetItem>> groupItemsByColor(List<ClosetItem> closetItems) {
        Map<Integer, Set<ClosetItem>> colorItems = new LinkedHashMap<>();
        for (ClosetItem closetItem : closetItems) {
            boolean isDuplicate;
            if (closetItem.colors != null && closetItem.colors.length > 0) {
                for (int color : closetItem.colors) {
                    isDuplicate = false;
                    for (Integer compareKey : colorItems.keySet()) {
                        double distance = ColorDistance.colorDistance(compareKey, color);
                        if (distance <= threshold) {
                            isDuplicate = true;
                        }
                    }
                    if (!isDuplicate) {
                        colorItems.put(color, new HashSet<ClosetItem>());
                    }
                }
            }
        }
        ArrayList<Integer> colors = new ArrayList<>(colorItems.keySet());
        final float[] hsv1 = new float[3];
        final float[] hsv2 = new float[3];
        // Order the color groups by hue
        Collections.sort(colors, new Comparator() {
            @Override
            public int compare(final Object o1, final Object o2) {
                Color.colorToHSV((int) o1, hsv1);
                Color.colorToHSV((int) o2, hsv2);
                int result = 0;
                if (hsv1[0] > hsv2[0]) {
                    result = 1;
                }
                else if (hsv1[0] < hsv2[0]) {
                    result = -1;
                }
                return result;
            }
        });
        // A new LinkedHashMap so iteration follows the sorted hue order.
        Map<Integer, Set<ClosetItem>> colorItemsFinal = new LinkedHashMap<>();
        for (Integer color : colors) {
            colorItemsFinal.put(color, colorItems.get(color));
        }
        return colorItemsFinal;
    }

    /**
     * Adds an item to every group whose key is within threshold of any of its colors, so one item
     * can be in several groups; being sets, a group stores an item once even when two of its
     * colors match.
     */
    private void assignItemsToColors(List<ClosetItem> closetItems, Map<Integer, Set<ClosetItem>> colorItems) {
        for (ClosetItem closetItem : closetItems) {
            if (closetItem.colors != null && closetItem.colors.length > 0) {
                for (int color : closetItem.colors) {
                    for (Integer compareKey : colorItems.keySet()) {
                        double distance = ColorDistance.colorDistance(compareKey, color);
                        if (distance <= threshold) {
                            colorItems.get(compareKey).add(closetItem);
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                  Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_color_select_list, container, false);
        thresholdView = view.findViewById(R.id.threshold_selector);
        seekBar = (SeekBar) view.findViewById(R.id.color_threshold);
        // Inverse of onProgressChanged: the default 17 gives progress 36.
        int progress = (threshold-5)*3;
        seekBar.setProgress(progress);
        seekBar.setOnSeekBarChangeListener(new ThresholdSeekBarListener());
        view.findViewById(R.id.restore_default).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Resets, saves and regroups at once; the loader is restarted only when it exists,
                // has started and no load is running.
                threshold = defaultThreshold;
                if (threshold >= 5 && threshold <= 45) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("color_threshold", threshold).apply();
                }
                seekBar.setProgress((threshold-5)*3);
                if (getLoaderManager().getLoader(0) != null && getLoaderManager().getLoader(0).isStarted() && !getLoaderManager().hasRunningLoaders())
                {
                    getLoaderManager().restartLoader(0, null, ColorSelectFragment.this);
                }
                if (thresholdView != null) {
                    thresholdView.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.save_color_threshold).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only 5 to 45 is saved; grouping already follows the bar, so no reload is needed.
                if (threshold >= 5 && threshold <= 45) {
                    PreferenceManager.getDefaultSharedPreferences(getContext()).edit().putInt("color_threshold", threshold).apply();
                }
                if (thresholdView != null) {
                    thresholdView.setVisibility(View.GONE);
                }
            }
        });
        // Set the adapter
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.color_palette);
        if (columnCount <= 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, getResources().getInteger(R.integer.color_palette_column_count)));
        }
        // threshold is passed by value, so later bar moves reach the adapter only when onLoadFinished
        // builds a new one.
        recyclerView.setAdapter(new ColorGroupAdapter(getActivity(), listener, colorItems, threshold));
        getLoaderManager().initLoader(0, null, this);
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnColorFilterListener) {
            listener = (OnColorFilterListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps colorItems and threshold across rotation; the new view shows the old groups until
        // the load finishes.
        setRetainInstance(true);
        if (getArguments() != null) {
            columnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            getArguments().getInt(ARG_ACTIVITY_STATE);
        }
        // The saved threshold, or 17 when none was saved.
        threshold = PreferenceManager.getDefaultSharedPreferences(getContext()).getInt("color_threshold", defaultThreshold);
    }

    @Override
    public void onLoadFinished(android.support.v4.content.Loader<Cursor> loader, Cursor cursor) {
        // A non-empty cursor already read to its end, position equal to count (5 after reading 5
        // rows), is not read again and the current groups stay. An empty cursor passes and yields
        // no groups.
        if (cursor.getCount() != 0 && cursor.getCount() == cursor.getPosition()) {
            return;
        }
        List<ClosetItem> closetItems = new ArrayList<>();
        // Reads from the current position, which is before the first row for a new cursor.
        while (cursor.moveToNext()) {
            closetItems.add(ClosetItemQueries.fromCursor(cursor));
        }
        Map<Integer, Set<ClosetItem>> colorItems = groupItemsByColor(closetItems);
        assignItemsToColors(closetItems, colorItems);
        this.colorItems = colorItems;
        // The new adapter gets the current groups and threshold.
        recyclerView.setAdapter(new ColorGroupAdapter(getActivity(), listener, colorItems, threshold));
        recyclerView.invalidate();
    }

    @Override
    public void onLoaderReset(android.support.v4.content.Loader<Cursor> loader) {
        this.colorItems.clear();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public android.support.v4.content.Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection;
        String sortOrder;
        Uri uri;
        projection = new String[]{"_id", "category_id", "caption", "image_location", "thumbnail_location",
                "primary_color", "background_color", "category_name", "parent_category_name", "uuid"};
        // Newest first decides which colors seed groups in groupItemsByColor.
        sortOrder = "_id desc";
        uri = ClosetContentProvider.itemSearchUri;
        return new android.support.v4.content.CursorLoader(getActivity(), uri, projection, null, null, sortOrder);
    }

    public final class ThresholdSeekBarListener implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
            // Integer division gives three bar steps per unit: progress 36, 37 and 38 all give 17.
            // Regrouping waits for the touch to end.
            threshold = progress/3+5;
        }

        @Override
        public void onStartTrackingTouch(final SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(final SeekBar seekBar) {
            // Regroups on release; the guard skips the restart while a load is running.
            if (getLoaderManager().getLoader(0) != null && getLoaderManager().getLoader(0).isStarted() && !getLoaderManager().hasRunningLoaders())
            {
                getLoaderManager().restartLoader(0, null, ColorSelectFragment.this);
            }
        }
    }
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnColorFilterListener {
        void onCategoryFilterChanged(ClosetFilter filter);
    }
}
