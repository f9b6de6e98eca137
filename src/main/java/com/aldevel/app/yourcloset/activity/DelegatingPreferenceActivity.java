/*
 * Gives a classic preference screen AppCompat behaviour by routing content, menu, title and
 * lifecycle calls to an AppCompatDelegate. Subclasses use it like a normal PreferenceActivity, and
 * AppCompat wraps the content and supplies the action bar.
 */
package com.aldevel.app.yourcloset.activity;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A {@link android.preference.PreferenceActivity} which
 * implements and proxies the necessary calls to be used with
 * AppCompat.
 */
public abstract class DelegatingPreferenceActivity extends PreferenceActivity {

    /**
     * Created on first use by getDelegate and kept for the activity's lifetime; every forwarding
     * method reaches it through getDelegate, not directly.
     */
    private android.support.v7.app.AppCompatDelegate mDelegate;

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void setContentView(int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().addContentView(view, params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // The lifecycle hooks call the framework first and then the delegate; onCreate is the one
        // that reverses this order.
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        // Passing the title on keeps the AppCompat action bar title in step; the color is not
        // forwarded.
        getDelegate().setTitle(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The view factory and the delegate's onCreate must be in place before super.onCreate, so
        // AppCompat can hook view inflation before any view is created.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    final android.support.v7.app.AppCompatDelegate getDelegate() {
        if (mDelegate == null) {
            // The null argument means no AppCompatCallback is supplied.
            mDelegate = android.support.v7.app.AppCompatDelegate.create(this, null);
        }
        return mDelegate;
    }
}
