/*
 * Injects the database into EditItemColorActivity. create wraps a provider, and each injectMembers
 * call asks that provider for a BriteDatabase and assigns it to the activity's db field.
 */
package com.aldevel.app.yourcloset.activity;

public final class EditItemColorActivity_MembersInjector implements dagger.MembersInjector<EditItemColorActivity> {
  private final javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider;

  private EditItemColorActivity_MembersInjector(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {  
    assert databaseProvider != null;
    this.databaseProvider = databaseProvider;
  }

  public static dagger.MembersInjector<EditItemColorActivity> create(javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> databaseProvider) {  
      return new EditItemColorActivity_MembersInjector(databaseProvider);
  }

  @Override
  public void injectMembers(EditItemColorActivity instance) {  
    // A null activity is rejected with NullPointerException before the provider is asked for
    // anything.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.db = databaseProvider.get();
  }

}
