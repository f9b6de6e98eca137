package com.aldevel.app.yourcloset;

import android.app.Application;

import c.c.b.Intrinsics;

public final class AppModule {
    /**
     * Package-private so ProvideApplicationFactory can read it directly.
     */
    final Application application;

    public AppModule(Application application) {
        Intrinsics.b(application, "application");
        this.application = application;
    }
}
