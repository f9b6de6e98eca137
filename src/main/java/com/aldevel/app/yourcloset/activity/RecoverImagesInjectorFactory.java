/*
 * Wraps a database provider through create, then on every injectMembers call asks that provider
 * for a database and stores it in the activity's db field, which has to happen before the activity
 * reads db.
 */
package com.aldevel.app.yourcloset.activity;

/**
 * Members injector for RecoverImagesActivity: sets its db field from the shared database provider.
 */
public final class RecoverImagesInjectorFactory implements dagger.MembersInjector<RecoverImagesActivity> {
  private final javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider;

  private RecoverImagesInjectorFactory(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  public static dagger.MembersInjector<RecoverImagesActivity> create(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {
    return new RecoverImagesInjectorFactory(databaseProvider);
  }

  @Override
  public void injectMembers(RecoverImagesActivity instance) {
    // A null activity is rejected first, so the provider is never asked for a database that has
    // nowhere to go.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.db = databaseProvider.get();
  }
}
