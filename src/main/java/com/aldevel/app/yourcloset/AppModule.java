/*
 * Holds the Application instance, rejecting null, so the injection component can hand it to the
 * application provider.
 */
package com.aldevel.app.yourcloset;

import android.app.Application;

import kotlin.jvm.internal.Intrinsics;

public final class AppModule {
    final Application application;

    public AppModule(Application application) {
        Intrinsics.checkParameterIsNotNull(application, "application");
        this.application = application;
    }
}
