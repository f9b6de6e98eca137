package com.aldevel.app.yourcloset.query;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

/**
 * Each get() builds a new com.c.b.e from the a and b fields of a freshly made com.c.b.e.a_2, so
 * every instance gets that builder's initial values.
 */
public final class SqlBriteFactory implements Factory {
   private final DatabaseModule module;

   private SqlBriteFactory(DatabaseModule module) {
      assert module != null;

      this.module = module;
   }

   @Override
   public Object get() {
      com.c.b.e.a_2 builder = new com.c.b.e.a_2();
      com.c.b.e sqlBrite = new com.c.b.e(builder.a, builder.b);
      return Preconditions.checkNotNull(sqlBrite, "Cannot return null from a non-@Nullable @Provides method");
   }

   public static Factory<com.c.b.e> create(DatabaseModule module) {
      return new SqlBriteFactory(module);
   }
}
