/*
 * Keeps the database provider passed to create; each injectMembers call pulls a database from it
 * and assigns it to the activity's db field, so the activity must be injected before it reads db.
 */
package com.aldevel.app.yourcloset.activity;

/**
 * Members injector for ViewItemPagerActivity: sets its db field from the shared database provider.
 */
public final class ViewItemPagerInjectorFactory implements dagger.MembersInjector<ViewItemPagerActivity> {
  private final javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider;

  private ViewItemPagerInjectorFactory(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  public static dagger.MembersInjector<ViewItemPagerActivity> create(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {
    return new ViewItemPagerInjectorFactory(databaseProvider);
  }

  @Override
  public void injectMembers(ViewItemPagerActivity instance) {
    // A null activity throws at once, so the provider is not asked for a database.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.db = databaseProvider.get();
  }
}
