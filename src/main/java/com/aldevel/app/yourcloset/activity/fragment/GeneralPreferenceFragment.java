/*
 * Fills the general settings: an upgrade entry whose title and click handling depend on
 * AccessGuard.isAllowed, and a version entry that shows the package's versionName. Clicks on the
 * version entry are counted in a field. From the seventh click on, each click opens
 * RecoverImagesActivity. Each click on the upgrade entry is logged to Firebase Analytics before
 * AccessGuard.requireAccess is called.
 */
package com.aldevel.app.yourcloset.activity.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.RecoverImagesActivity;
import com.aldevel.app.yourcloset.image.AccessGuard;

/**
 * A {@link PreferenceFragment} that handles settings about premium membership
 * and the app version. This activity counts clicks on the app version to
 * open the screen that recovers images.
 */
public class GeneralPreferenceFragment extends PreferenceFragment {
    private FirebaseAnalytics analytics;
    /**
     * Kept in the instance, so it starts again from 0 whenever the fragment is recreated.
     */
    private int clickCount = 0;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);
        setHasOptionsMenu(true);

        analytics = FirebaseAnalytics.getInstance(getActivity());

        final Preference marketLink = findPreference("premium_upgrade");
        if (marketLink != null) {
            // Only a user without access gets the click handler and the upgrade title; otherwise
            // the entry just reads as premium.
            if (!AccessGuard.isAllowed()) {
                marketLink.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Bundle bundle = new Bundle();
                        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "go_premium_view");
                        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "from_settings");
                        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                        if (AccessGuard.requireAccess(getActivity())) {

                        }
                        // Returning false lets the preference's own click handling run after this
                        // listener.
                        return false;
                    }
                });
                marketLink.setTitle("Upgrade to Premium!");
            } else {
                marketLink.setTitle("App is Premium!");
            }
        }

        final Preference app_version = findPreference("app_version");
        if (app_version != null) {
            try {
                // The summary is the installed versionName of this app's own package.
                app_version.setSummary(getActivity().getPackageManager()
                        .getPackageInfo(getActivity().getPackageName(), 0).versionName);
                app_version.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        clickCount++;
                        // Clicks one to six do nothing. The seventh click and every later one each
                        // start RecoverImagesActivity, because the count is never reset.
                        if (clickCount >= 7) {
                            Intent rescanImages = new Intent(getActivity(), RecoverImagesActivity.class);
                            startActivity(rescanImages);
                        }
                        return false;
                    }
                });
            } catch (PackageManager.NameNotFoundException e) {
                // the app's own package is looked up, so this should never happen.
            }

        }
    }
}
