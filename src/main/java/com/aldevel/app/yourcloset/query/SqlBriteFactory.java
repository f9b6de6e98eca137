package com.aldevel.app.yourcloset.query;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import com.squareup.sqlbrite2.SqlBrite;

/**
 * Each get() builds a new SqlBrite from a freshly made SqlBrite.Builder, so every instance gets
 * that builder's initial values.
 */
public final class SqlBriteFactory implements Factory {
   private final DatabaseModule module;

   private SqlBriteFactory(DatabaseModule module) {
      assert module != null;

      this.module = module;
   }

   @Override
   public Object get() {
      SqlBrite.Builder builder = new SqlBrite.Builder();
      SqlBrite sqlBrite = builder.build();
      return Preconditions.checkNotNull(sqlBrite, "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<SqlBrite> create(DatabaseModule module) {
      return new SqlBriteFactory(module);
   }
}
