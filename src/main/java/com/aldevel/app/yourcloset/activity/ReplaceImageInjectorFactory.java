/*
 * Holds a database provider given to create and, whenever injectMembers runs, takes one database
 * from it and writes it into the activity's database field, so injection must come before the
 * activity touches that field.
 */
package com.aldevel.app.yourcloset.activity;

/**
 * Members injector for ReplaceImageActivity: sets its database field from the shared database provider.
 */
public final class ReplaceImageInjectorFactory implements dagger.MembersInjector<ReplaceImageActivity> {
  private final javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider;

  private ReplaceImageInjectorFactory(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {
    this.databaseProvider = databaseProvider;
  }

  /**
   * The constructor is private, so this static method is the only way to build one.
   */
  public static dagger.MembersInjector<ReplaceImageActivity> create(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {
    return new ReplaceImageInjectorFactory(databaseProvider);
  }

  @Override
  public void injectMembers(ReplaceImageActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.database = databaseProvider.get();
  }
}
