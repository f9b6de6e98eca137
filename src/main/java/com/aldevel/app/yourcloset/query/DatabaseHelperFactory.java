/*
 * A Dagger factory that creates a new DatabaseHelper for the application on each get(). create()
 * is the only way to build it, since the constructor is private.
 */
package com.aldevel.app.yourcloset.query;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class DatabaseHelperFactory implements Factory {
   private DatabaseHelperFactory(DatabaseModule module, Provider<Application> applicationProvider) {
      assert module != null;

      this.module = module;
      assert applicationProvider != null;

      this.applicationProvider = applicationProvider;
   }

   @Override
   public Object get() {
      Application application = this.applicationProvider.get();
      SQLiteOpenHelper helper = new DatabaseHelper(application);
      // The null check means Dagger is never given a null helper for this non-nullable binding.
      return Preconditions.checkNotNull(helper, "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<SQLiteOpenHelper> create(DatabaseModule module, Provider<Application> applicationProvider) {
      return new DatabaseHelperFactory(module, applicationProvider);
   }

   private final DatabaseModule module;
   private final Provider<Application> applicationProvider;
}
