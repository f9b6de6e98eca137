/*
 * Dagger members injector that fills a ClosetFragment's db field with a BriteDatabase from the
 * provider passed to create. Each injectMembers call asks the provider again, and a null fragment
 * throws NullPointerException before the provider is touched.
 */
package com.aldevel.app.yourcloset.activity.fragment;

public final class FragmentMembersInjector implements dagger.MembersInjector<ClosetFragment> {

    private final javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> provider;

    private FragmentMembersInjector(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> provider) {
        assert provider != null;
        this.provider = provider;
    }

    public static dagger.MembersInjector<ClosetFragment> create(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> provider) {

        return new FragmentMembersInjector(provider);
    }

    @Override
    public void injectMembers(ClosetFragment instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.db = provider.get();
    }
}
