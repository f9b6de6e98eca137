/*
 * Stores the database provider from create and, on every injectMembers call, gets one database
 * from it and puts it in the activity's db field, which the activity can only rely on after
 * injection.
 */
package com.aldevel.app.yourcloset.activity;

/**
 * Members injector for ViewOutfitPagerActivity: sets its db field from the shared database provider.
 */
public final class ViewOutfitPagerInjectorFactory implements dagger.MembersInjector<ViewOutfitPagerActivity> {
  private final javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider;

  private ViewOutfitPagerInjectorFactory(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  /**
   * The constructor is private, so instances come only from this method.
   */
  public static dagger.MembersInjector<ViewOutfitPagerActivity> create(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {
    return new ViewOutfitPagerInjectorFactory(databaseProvider);
  }

  @Override
  public void injectMembers(ViewOutfitPagerActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.db = databaseProvider.get();
  }
}
