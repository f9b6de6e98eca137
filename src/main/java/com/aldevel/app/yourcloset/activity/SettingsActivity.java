/*
 * Settings screen built from preference headers. Only a fixed set of fragments may be loaded, the
 * action bar shows an up button, and two panes are used only on extra-large screens.
 */
package com.aldevel.app.yourcloset.activity;

import android.annotation.TargetApi;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;

import com.aldevel.app.freecloset.R;
import com.aldevel.app.yourcloset.activity.fragment.BackupPreferenceFragment;
import com.aldevel.app.yourcloset.activity.fragment.ExportPreferenceFragment;
import com.aldevel.app.yourcloset.activity.fragment.GeneralPreferenceFragment;

import java.util.List;

public class SettingsActivity extends DelegatingPreferenceActivity {

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these four fragment class names may be opened from a header; the framework rejects
        // any other name.
        return PreferenceFragment.class.getName().equals(fragmentName) ||
                BackupPreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                ExportPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar comes from the AppCompat delegate and may be null, so up navigation is
        // only enabled when it exists.
        final AppCompatDelegate delegate = super.getDelegate();
        final ActionBar actionBar = delegate.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(11)
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {
        // Headers are read from the pref_headers XML, and each fragment they name must pass
        // isValidFragment.
        loadHeadersFromResource(R.xml.pref_headers, target);
    }

    @Override
    public boolean onIsMultiPane() {
        // Masks the size bits out of screenLayout. For example, a large screen (3) is below xlarge
        // (4), so it stays single-pane.
        return (getResources().getConfiguration().screenLayout &
                        Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
}
