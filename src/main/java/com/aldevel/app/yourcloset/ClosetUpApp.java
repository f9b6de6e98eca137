/*
 * Application subclass that creates its injection component lazily and injects itself in onCreate.
 * The constructor wraps the builder call in a Function0 given to Kotlin's lazy, so the component,
 * built around an AppModule holding this instance, is created once on the first
 * getClosetUpComponent call.
 */
package com.aldevel.app.yourcloset;

import android.app.Application;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import kotlin.jvm.internal.PropertyReference1Impl;
import kotlin.jvm.internal.Reflection;
import kotlin.reflect.KProperty;

public final class ClosetUpApp extends Application {
    static final
    KProperty[] componentProperties = {
            Reflection.property1(new PropertyReference1Impl(Reflection.getOrCreateKotlinClass(ClosetUpApp.class), "closetUpComponent", "getClosetUpComponent()Lcom/aldevel/app/yourcloset/ClosetUpComponent;"))};
    private final Lazy closetUpComponent;

    @Override
    public final void onCreate() {
        super.onCreate();
        getClosetUpComponent().inject(this);
    }

    public final ClosetUpComponent getClosetUpComponent() {
        // Lazy.getValue runs the initializer on the first call and returns the cached component
        // afterward; the cast relies on the initializer returning a ClosetUpComponent.
        return (ClosetUpComponent) closetUpComponent.getValue();
    }

    public ClosetUpApp() {
        final class ComponentInitializer extends Lambda implements Function0 {
            ComponentInitializer() {
                super(0);
            }

            @Override
            public final Object invoke() {
                // No dataModule is set here, so build falls back to a default DatabaseModule.
                return DaggerClosetUpComponent.builder().appModule(new AppModule(ClosetUpApp.this)).build();
            }
        }
        Function0 initializer = new ComponentInitializer();
        Intrinsics.checkParameterIsNotNull(initializer, "initializer");
        closetUpComponent = LazyKt.lazy(initializer);
    }
}
