/*
 * Supplies a BriteDatabase to the Dagger graph by combining two other providers. get() asks the
 * SqlBrite provider and the SQLiteOpenHelper provider for their current values and wraps the
 * helper with that SqlBrite. Instances come only from create(), since the constructor is private.
 */
package com.aldevel.app.yourcloset.query;

import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

import com.squareup.sqlbrite2.BriteDatabase;
import com.squareup.sqlbrite2.SqlBrite;

import io.reactivex.Scheduler;
import io.reactivex.schedulers.Schedulers;

/**
 * Each get() builds a new BriteDatabase from the current SqlBrite and SQLiteOpenHelper. Nothing is
 * cached here.
 */
public final class BriteDatabaseFactory implements Factory {
   private final DatabaseModule module;
   private final Provider<SqlBrite> sqlBriteProvider;
   private final Provider<SQLiteOpenHelper> helperProvider;

   private BriteDatabaseFactory(DatabaseModule module, Provider<SqlBrite> sqlBriteProvider, Provider<SQLiteOpenHelper> helperProvider) {
      assert module != null;

      this.module = module;
      assert sqlBriteProvider != null;

      this.sqlBriteProvider = sqlBriteProvider;
      assert helperProvider != null;

      this.helperProvider = helperProvider;
   }

   @Override
   public Object get() {
      SqlBrite sqlBrite = this.sqlBriteProvider.get();
      SQLiteOpenHelper helper = this.helperProvider.get();
      // The wrapped database runs its queries and emits their results on RxJava's shared I/O
      // scheduler, not on the caller's thread.
      Scheduler scheduler = Schedulers.io();
      BriteDatabase db = sqlBrite.wrapDatabaseHelper(helper, scheduler);
      // The null check keeps this factory from handing Dagger a null for a binding that is not
      // nullable.
      return Preconditions.checkNotNull(db, "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<BriteDatabase> create(DatabaseModule module, Provider<SqlBrite> sqlBriteProvider, Provider<SQLiteOpenHelper> helperProvider) {
      return new BriteDatabaseFactory(module, sqlBriteProvider, helperProvider);
   }
}
