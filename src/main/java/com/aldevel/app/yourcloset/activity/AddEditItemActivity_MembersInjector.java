package com.aldevel.app.yourcloset.activity;

public final class AddEditItemActivity_MembersInjector implements a.a_2<AddEditItemActivity> {
  private final javax.a.a_2<com.c.b.a_2> databaseProvider;

  private AddEditItemActivity_MembersInjector(javax.a.a_2<com.c.b.a_2> databaseProvider) {  
    // The assert runs only when assertions are enabled. Otherwise a null provider fails later, at
    // injection.
    assert databaseProvider != null;
    this.databaseProvider = databaseProvider;
  }

  public static a.a_2<AddEditItemActivity> create(javax.a.a_2<com.c.b.a_2> databaseProvider) {  
      return new AddEditItemActivity_MembersInjector(databaseProvider);
  }

  @Override
  public void a(AddEditItemActivity instance) {  
    // A null activity throws. Each call asks the provider again for the database field.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.database = databaseProvider.a();
  }

}
