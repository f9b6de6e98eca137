package com.aldevel.app.yourcloset.activity;

public final class EditItemColorActivity_MembersInjector implements a.a_2<EditItemColorActivity> {
  private final javax.a.a_2<com.c.b.a_2> databaseProvider;

  private EditItemColorActivity_MembersInjector(javax.a.a_2<com.c.b.a_2> databaseProvider) {  
    // The assert runs only when assertions are enabled. Otherwise a null provider fails later, at
    // injection.
    assert databaseProvider != null;
    this.databaseProvider = databaseProvider;
  }

  public static a.a_2<EditItemColorActivity> create(javax.a.a_2<com.c.b.a_2> databaseProvider) {  
      return new EditItemColorActivity_MembersInjector(databaseProvider);
  }

  @Override
  public void a(EditItemColorActivity instance) {  
    // A null activity throws. Each call asks the provider again for the db field.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.db = databaseProvider.a();
  }

}
