/*
 * Injects the database into GenerateOutfitActivity. create wraps a provider, and each
 * injectMembers call asks that provider for a BriteDatabase and assigns it to the activity's db
 * field.
 */
package com.aldevel.app.yourcloset.activity;

public final class GenerateOutfitActivity_MembersInjector implements dagger.MembersInjector<GenerateOutfitActivity> {
  private final javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider;

  private GenerateOutfitActivity_MembersInjector(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {  
    assert databaseProvider != null;
    this.databaseProvider = databaseProvider;
  }

  public static dagger.MembersInjector<GenerateOutfitActivity> create(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {  
      return new GenerateOutfitActivity_MembersInjector(databaseProvider);
  }

  @Override
  public void injectMembers(GenerateOutfitActivity instance) {  
    // A null activity is rejected with NullPointerException before the provider is asked for
    // anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.db = databaseProvider.get();
  }

}
