/*
 * Shows the export settings and starts ExportImageService when the export preference is tapped,
 * unless an export is already running. A finished export is reported as a sticky IntCounter event
 * on EventBus. The fragment receives it only between onStart and onStop and shows the exported
 * count in the summary.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.model2.IntCounter;
import com.aldevel.app.yourcloset.service.ExportImageService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A {@link PreferenceFragment} that handles exporting to
 * the gallery
 */
public class ExportPreferenceFragment extends PreferenceFragment {
    /**
     * Static, so the isExporting check and the service start act as one step for every instance of
     * this fragment.
     */
    private static Object LOCK = new Object();
    private FirebaseAnalytics analytics;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_export);
        setHasOptionsMenu(true);

        analytics = FirebaseAnalytics.getInstance(getActivity());

        final Preference export_to_gallery = findPreference("export_images");
        if (export_to_gallery != null) {
            // Shows the in-progress summary again when the screen is rebuilt during an export.
            if (ExportImageService.isExporting()) {
                    export_to_gallery.setSummary(R.string.preference_summary_export_images);
            }
            export_to_gallery.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "export_to_gallery");
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_settings");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                    synchronized (LOCK) {
                        if (ExportImageService.isExporting()) {
                            android.widget.Toast
                                    .makeText(getActivity(), R.string.preference_summary_export_in_progress, Toast.LENGTH_LONG).show();
                            // Returning false marks the click as not handled and leaves the
                            // summary unchanged.
                            return false;
                        } else  {
                            // start a new intent to run the service
                            Intent exportImages = new Intent(getActivity(), ExportImageService.class);
                            getActivity().startService(exportImages);
                            export_to_gallery.setSummary(R.string.preference_summary_export_images);
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * A sticky event posted while the fragment was stopped is delivered as soon as register runs
     * in onStart. Removing it afterwards stops it from being shown again at the next registration.
     * For a count of 12, the summary reads "successfully exported: 12 images".
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onExportEvent(IntCounter event) {
        if (event != null) {
            EventBus.getDefault().removeStickyEvent(event);
            Preference export_to_gallery = findPreference("export_images");
            if (export_to_gallery != null) {
                export_to_gallery.setSummary("successfully exported: " + event.count + " images");
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration lasts only while the fragment is started, so the summary is updated only
        // while it is on screen.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }
}
