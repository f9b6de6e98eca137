package com.aldevel.app.yourcloset.query;

import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import java.util.Set;

/**
 * Each get() builds a new com.c.b.a_2 from the current com.c.b.e and SQLiteOpenHelper. Nothing is
 * cached here.
 */
public final class BriteDatabaseFactory implements Factory {
   private final DatabaseModule module;
   private final Provider<com.c.b.e> sqlBriteProvider;
   private final Provider<SQLiteOpenHelper> helperProvider;

   private BriteDatabaseFactory(DatabaseModule module, Provider<com.c.b.e> sqlBriteProvider, Provider<SQLiteOpenHelper> helperProvider) {
      // These asserts only run when assertions are enabled. Otherwise a null provider fails later,
      // inside get().
      assert module != null;

      this.module = module;
      assert sqlBriteProvider != null;

      this.sqlBriteProvider = sqlBriteProvider;
      assert helperProvider != null;

      this.helperProvider = helperProvider;
   }

   @Override
   public Object get() {
      com.c.b.e sqlBrite = this.sqlBriteProvider.get();
      SQLiteOpenHelper helper = this.helperProvider.get();
      b.a.g_2 scheduler = b.a.h.a_2.a();
      // The same triggers object is passed in both of the two positions below.
      b.a.i.a_2<Set<String>> triggers = b.a.i.a_2.a();
      com.c.b.a_2 db = new com.c.b.a_2(helper, sqlBrite.c, triggers, triggers, scheduler, sqlBrite.d);
      // db was just constructed, so this check only enforces the non-null provider contract.
      return Preconditions.checkNotNull(db, "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<com.c.b.a_2> create(DatabaseModule module, Provider<com.c.b.e> sqlBriteProvider, Provider<SQLiteOpenHelper> helperProvider) {
      return new BriteDatabaseFactory(module, sqlBriteProvider, helperProvider);
   }
}
