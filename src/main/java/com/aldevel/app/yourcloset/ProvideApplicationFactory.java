/*
 * Factory that returns the Application held by an AppModule; DaggerClosetUpComponent wraps it in
 * DoubleCheck and passes it to the open-helper factory.
 */
package com.aldevel.app.yourcloset;

import android.app.Application;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class ProvideApplicationFactory implements Factory<Application> {
  private final AppModule module;

  private ProvideApplicationFactory(AppModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public Application get() {
      // Reads the module's field on every get; a null application throws with the given message.
      return Preconditions.checkNotNull(module.application, "Cannot return null from a non-@Nullable @Provides method");
  }

  public static Factory<Application> create(AppModule module) {
    return new ProvideApplicationFactory(module);
  }
}
