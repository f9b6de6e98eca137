package com.aldevel.app.yourcloset.activity.fragment;

public final class FragmentMembersInjector implements a.a_2<ClosetFragment> {

    private final javax.a.a_2<com.c.b.a_2> provider;

    private FragmentMembersInjector(javax.a.a_2<com.c.b.a_2> provider) {
        assert provider != null;
        this.provider = provider;
    }

    /**
     * This is the only way to build one. The constructor's assert runs only when assertions are
     * enabled.
     */
    public static a.a_2<ClosetFragment> create(javax.a.a_2<com.c.b.a_2> provider) {

        return new FragmentMembersInjector(provider);
    }

    @Override
    public void a(ClosetFragment instance) {
        // A null instance fails before any field is written.
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        instance.database = provider.a();
    }
}
