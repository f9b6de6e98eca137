package com.aldevel.app.yourcloset;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;

import com.c.b.e;
import com.aldevel.app.yourcloset.activity.AddEditItemActivity;
import com.aldevel.app.yourcloset.activity.AddEditItemActivity_MembersInjector;
import com.aldevel.app.yourcloset.activity.EditItemColorActivity;
import com.aldevel.app.yourcloset.activity.EditItemColorActivity_MembersInjector;
import com.aldevel.app.yourcloset.activity.GenerateOutfitActivity;
import com.aldevel.app.yourcloset.activity.GenerateOutfitActivity_MembersInjector;
import com.aldevel.app.yourcloset.activity.RecoverImagesActivity;
import com.aldevel.app.yourcloset.activity.RecoverImagesInjectorFactory;
import com.aldevel.app.yourcloset.activity.ReplaceImageActivity;
import com.aldevel.app.yourcloset.activity.ReplaceImageInjectorFactory;
import com.aldevel.app.yourcloset.activity.ViewItemPagerActivity;
import com.aldevel.app.yourcloset.activity.ViewItemPagerInjectorFactory;
import com.aldevel.app.yourcloset.activity.ViewOutfitPagerActivity;
import com.aldevel.app.yourcloset.activity.ViewOutfitPagerInjectorFactory;
import com.aldevel.app.yourcloset.activity.fragment.ClosetFragment;
import com.aldevel.app.yourcloset.activity.fragment.FragmentMembersInjector;
import com.aldevel.app.yourcloset.query.DatabaseModule;

/**
 * Holds one members injector per screen type. All are created in the constructor, so every inject
 * call finds its injector set.
 */
public final class DaggerClosetUpComponent implements ClosetUpComponent {
	private javax.a.Provider<e> helperProvider;
	private javax.a.Provider<Application> applicationProvider;
	private javax.a.Provider<SQLiteOpenHelper> openHelperProvider;
	private javax.a.Provider<com.c.b.a_2> daoProvider;
	private a.MembersInjector<ViewItemPagerActivity> viewItemPagerInjector;
	private a.MembersInjector<ViewOutfitPagerActivity> viewOutfitPagerInjector;
	private a.MembersInjector<EditItemColorActivity> editItemColorInjector;
	private a.MembersInjector<ClosetFragment> fragmentInjector;
	private a.MembersInjector<AddEditItemActivity> addEditItemInjector;
	private a.MembersInjector<ReplaceImageActivity> replaceImageInjector;
	private a.MembersInjector<GenerateOutfitActivity> generateOutfitInjector;
	private a.MembersInjector<RecoverImagesActivity> recoverImagesInjector;

	/**
	 * Only reached through the (Builder, byte) constructor called from Builder.build(), after
	 * dataModule has a default and appModule has been checked.
	 */
	private DaggerClosetUpComponent(Builder builder) {
		assert builder != null;
		initialize(builder);
	}

	public static Builder builder() {
		return new Builder((byte) 0);
	}

	@SuppressWarnings("unchecked")
	private void initialize(final Builder builder) {
		// Order matters because each provider field is read when it is passed on.
		// applicationProvider must be set before openHelperProvider, and helperProvider and
		// openHelperProvider before daoProvider, or null is captured.
		this.helperProvider = a.a.DoubleCheck.a(com.aldevel.app.yourcloset.query.SqlBriteFactory.create(builder.dataModule));
		this.applicationProvider = a.a.DoubleCheck.a(com.aldevel.app.yourcloset.ProvideApplicationFactory.create(builder.appModule));
		this.openHelperProvider = a.a.DoubleCheck.a(com.aldevel.app.yourcloset.query.DatabaseHelperFactory.create(builder.dataModule, applicationProvider));
		this.daoProvider = a.a.DoubleCheck.a(com.aldevel.app.yourcloset.query.BriteDatabaseFactory.create(builder.dataModule, helperProvider, openHelperProvider));
		// Every screen injector receives the same daoProvider instance.
		this.viewItemPagerInjector = ViewItemPagerInjectorFactory.create(daoProvider);
		this.viewOutfitPagerInjector = ViewOutfitPagerInjectorFactory.create(daoProvider);
		this.editItemColorInjector = EditItemColorActivity_MembersInjector.create(daoProvider);
		this.fragmentInjector = FragmentMembersInjector.create(daoProvider);
		this.addEditItemInjector = AddEditItemActivity_MembersInjector.create(daoProvider);
		this.replaceImageInjector = ReplaceImageInjectorFactory.create(daoProvider);
		this.generateOutfitInjector = GenerateOutfitActivity_MembersInjector.create(daoProvider);
		this.recoverImagesInjector = RecoverImagesInjectorFactory.create(daoProvider);
	}

	@Override
	public final void inject(ClosetUpApp app) {
		a.a.MembersInjectors.NoOpMembersInjector.INSTANCE.a(app);
	}

	/**
	 * The byte argument only tells this constructor apart from the private one.
	 */
	DaggerClosetUpComponent(Builder builder, byte ignored) {
		this(builder);
	}

	@Override
	public final void inject(AddEditItemActivity activity) {
		addEditItemInjector.a(activity);
	}

	@Override
	public final void inject(EditItemColorActivity activity) {
		editItemColorInjector.a(activity);
	}

	@Override
	public final void inject(GenerateOutfitActivity activity) {
		generateOutfitInjector.a(activity);
	}

	@Override
	public final void inject(RecoverImagesActivity activity) {
		recoverImagesInjector.a(activity);
	}

	@Override
	public final void inject(ReplaceImageActivity activity) {
		replaceImageInjector.a(activity);
	}

	@Override
	public final void inject(ViewItemPagerActivity activity) {
		viewItemPagerInjector.a(activity);
	}

	@Override
	public final void inject(ViewOutfitPagerActivity activity) {
		viewOutfitPagerInjector.a(activity);
	}

	@Override
	public final void inject(ClosetFragment fragment) {
		fragmentInjector.a(fragment);
	}

	/**
	 * Holds the modules for a component. Each build() call creates a new component from whatever
	 * modules are set at that time.
	 */
	public static final class Builder {
		DatabaseModule dataModule;
		AppModule appModule;

		public final ClosetUpComponent build() {
			// Omitting dataModule is allowed, and a fresh DatabaseModule is used instead.
			if (dataModule == null) {
				dataModule = new DatabaseModule();
			}
			// appModule has no default, so build() throws IllegalStateException naming AppModule
			// if appModule(...) was never called.
			if (appModule == null) {
				throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
			}
			return new DaggerClosetUpComponent(this, (byte) 0);
		}

		public final Builder appModule(AppModule module) {
			appModule = a.a.Preconditions.a(module);
			return this;
		}

		/**
		 * Builders are created only through builder().
		 */
		private Builder() {
		}

		Builder(byte ignored) {
			this();
		}
	}
}
