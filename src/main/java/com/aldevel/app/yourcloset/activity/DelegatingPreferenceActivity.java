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
     * Created lazily by getDelegate. Every override below routes through this single instance.
     */
    private android.support.v7.app.e mDelegate;

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    /**
     * Layouts go only to the delegate, never to the platform's setContentView.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().c();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().f();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().e();
    }

    @Override
    protected void onDestroy() {
        // The platform teardown runs first, then the delegate's.
        super.onDestroy();
        getDelegate().h();
    }

    @Override
    public void invalidateOptionsMenu() {
        // super is not called, so menu invalidation goes through the delegate alone.
        getDelegate().g();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both delegate calls run before super.onCreate. Keep this order when editing.
        getDelegate().i();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    /**
     * Built on first use with this activity and a null second argument. Later calls reuse it.
     */
    final android.support.v7.app.e getDelegate() {
        if (mDelegate == null) {
            mDelegate = android.support.v7.app.e.a(this, null);
        }
        return mDelegate;
    }
}
