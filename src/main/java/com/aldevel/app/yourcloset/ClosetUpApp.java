package com.aldevel.app.yourcloset;

import android.app.Application;

import c.Lazy;
import c.SynchronizedLazyImpl;
import c.c.a.Function0;
import c.c.b.Intrinsics;
import c.c.b.Lambda;
import c.c.b.PropertyReference1Impl;
import c.c.b.Reflection;
import c.e.KProperty;

public final class ClosetUpApp extends Application {
    static final
    KProperty[] componentProperties = {
            (KProperty) Reflection.a(new PropertyReference1Impl(Reflection.a(ClosetUpApp.class), "closetUpComponent", "getClosetUpComponent()Lcom/aldevel/app/yourcloset/ClosetUpComponent;"))};
    private final Lazy closetUpComponent;

    @Override
    public final void onCreate() {
        super.onCreate();
        getClosetUpComponent().inject(this);
    }

    public final ClosetUpComponent getClosetUpComponent() {
        return (ClosetUpComponent) closetUpComponent.a();
    }

    public ClosetUpApp() {
        final class ComponentInitializer extends Lambda implements Function0 {
            ComponentInitializer() {
                super(0);
            }

            @Override
            public final Object a() {
                // ClosetUpApp.this becomes the AppModule's Application, and build() throws unless
                // an AppModule is set, so this call must stay.
                return DaggerClosetUpComponent.builder().appModule(new AppModule((Application) ClosetUpApp.this)).build();
            }
        }
        Function0 initializer = (Function0) new ComponentInitializer();
        Intrinsics.b(initializer, "initializer");
        // SynchronizedLazyImpl defers creation until the first getClosetUpComponent() call and
        // then returns that one component on every call.
        closetUpComponent = (Lazy) new SynchronizedLazyImpl<>(initializer, (byte) 0);
    }
}
