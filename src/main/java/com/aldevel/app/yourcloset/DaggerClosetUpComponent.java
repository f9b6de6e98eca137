/*
 * Wires the app's object graph. A Builder collects an AppModule and a DatabaseModule, and the
 * component turns them into DoubleCheck providers for SqlBrite, the Application, the
 * SQLiteOpenHelper and the BriteDatabase, which the activity and fragment injectors draw on.
 * Callers must set appModule, call build, then call inject on each target. All wiring happens in
 * the constructor through initialize, while DoubleCheck defers creating each object until its
 * first get and then returns the cached one.
 */
package com.aldevel.app.yourcloset;

import android.app.Application;
import android.database.sqlite.SQLiteOpenHelper;

import com.squareup.sqlbrite2.SqlBrite;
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

public final class DaggerClosetUpComponent implements ClosetUpComponent {
	/**
	 * Each provider is wrapped in DoubleCheck, so every get returns the same instance for the life
	 * of this component.
	 */
	private javax.inject.Provider<SqlBrite> sqlBriteProvider;
	private javax.inject.Provider<Application> applicationProvider;
	private javax.inject.Provider<SQLiteOpenHelper> openHelperProvider;
	private javax.inject.Provider<com.squareup.sqlbrite2.BriteDatabase> daoProvider;
	/**
	 * Each injector is built once in initialize and reused for every inject call on its target
	 * type.
	 */
	private dagger.MembersInjector<ViewItemPagerActivity> viewItemPagerInjector;
	private dagger.MembersInjector<ViewOutfitPagerActivity> viewOutfitPagerInjector;
	private dagger.MembersInjector<EditItemColorActivity> editItemColorInjector;
	private dagger.MembersInjector<ClosetFragment> fragmentInjector;
	private dagger.MembersInjector<AddEditItemActivity> addEditItemInjector;
	private dagger.MembersInjector<ReplaceImageActivity> replaceImageInjector;
	private dagger.MembersInjector<GenerateOutfitActivity> generateOutfitInjector;
	private dagger.MembersInjector<RecoverImagesActivity> recoverImagesInjector;

	/**
	 * Reached only through Builder.build, which has already made sure both modules are non-null
	 * before initialize reads them.
	 */
	private DaggerClosetUpComponent(Builder builder) {
		assert builder != null;
		initialize(builder);
	}

	public static Builder builder() {
		// The byte argument only selects the package-visible Builder constructor; its value is
		// ignored.
		return new Builder((byte) 0);
	}

	@SuppressWarnings("unchecked")
	private void initialize(final Builder builder) {
		// Order matters because each provider field is read when it is passed on.
		// applicationProvider must be set before openHelperProvider, and sqlBriteProvider and
		// openHelperProvider before daoProvider, or null is captured.
		this.sqlBriteProvider = dagger.internal.DoubleCheck.provider(com.aldevel.app.yourcloset.query.SqlBriteFactory.create(builder.dataModule));
		this.applicationProvider = dagger.internal.DoubleCheck.provider(com.aldevel.app.yourcloset.ProvideApplicationFactory.create(builder.appModule));
		this.openHelperProvider = dagger.internal.DoubleCheck.provider(com.aldevel.app.yourcloset.query.DatabaseHelperFactory.create(builder.dataModule, applicationProvider));
		this.daoProvider = dagger.internal.DoubleCheck.provider(com.aldevel.app.yourcloset.query.BriteDatabaseFactory.create(builder.dataModule, sqlBriteProvider, openHelperProvider));
		// Every injector receives the same daoProvider, so all targets injected by one component
		// share one BriteDatabase.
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
		// ClosetUpApp takes nothing from the graph, so the no-op injector leaves it untouched.
		dagger.internal.MembersInjectors.noOp().injectMembers(app);
	}

	/**
	 * Package-visible constructor used by Builder.build; it forwards to the private constructor,
	 * which runs initialize.
	 */
	DaggerClosetUpComponent(Builder builder, byte ignored) {
		this(builder);
	}

	@Override
	public final void inject(AddEditItemActivity activity) {
		// The injector was created in initialize during construction, so it is never null by the
		// time any inject method runs.
		addEditItemInjector.injectMembers(activity);
	}

	@Override
	public final void inject(EditItemColorActivity activity) {
		editItemColorInjector.injectMembers(activity);
	}

	@Override
	public final void inject(GenerateOutfitActivity activity) {
		generateOutfitInjector.injectMembers(activity);
	}

	@Override
	public final void inject(RecoverImagesActivity activity) {
		recoverImagesInjector.injectMembers(activity);
	}

	@Override
	public final void inject(ReplaceImageActivity activity) {
		replaceImageInjector.injectMembers(activity);
	}

	@Override
	public final void inject(ViewItemPagerActivity activity) {
		viewItemPagerInjector.injectMembers(activity);
	}

	@Override
	public final void inject(ViewOutfitPagerActivity activity) {
		viewOutfitPagerInjector.injectMembers(activity);
	}

	@Override
	public final void inject(ClosetFragment fragment) {
		fragmentInjector.injectMembers(fragment);
	}

	/**
	 * Collects the modules before construction; there is no setter for dataModule here, so build
	 * supplies a default when it is unset.
	 */
	public static final class Builder {
		DatabaseModule dataModule;
		AppModule appModule;

		public final ClosetUpComponent build() {
			// A missing DatabaseModule is replaced with a default instance, whereas a missing
			// AppModule is an error because the Application cannot be created here.
			if (dataModule == null) {
				dataModule = new DatabaseModule();
			}
			if (appModule == null) {
				// The message names the module, for example "com.aldevel.app.yourcloset.AppModule
				// must be set".
				throw new IllegalStateException(AppModule.class.getCanonicalName() + " must be set");
			}
			return new DaggerClosetUpComponent(this, (byte) 0);
		}

		public final Builder appModule(AppModule module) {
			// A null module throws at this call, so the error points at the caller instead of
			// surfacing later in build.
			appModule = dagger.internal.Preconditions.checkNotNull(module);
			return this;
		}

		private Builder() {
		}

		Builder(byte ignored) {
			this();
		}
	}
}
