/*
 * Builds the core object graph. The builder collects a required Application and an optional
 * AppModule, and CoreComponentImpl wires providers in dependency order: application, then context
 * and Gson, then VpnDataStore, then repositories, use cases and view models. The context, Gson,
 * data store, both repositories and the view model factory are wrapped in DoubleCheck, so each is
 * created once per component. Use cases and view models are created fresh on every request. The
 * two view models are registered in a class-keyed map that backs the ViewModelProvider.Factory
 * returned by getViewModelFactory.
 */
package io.gardenia.android.core.di;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;

import dagger.internal.DoubleCheck;
import dagger.internal.InstanceFactory;
import dagger.internal.MapProviderFactory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

import io.gardenia.android.core.MainActivityVpnViewModel;
import io.gardenia.android.core.MainActivityVpnViewModel_Factory;
import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository;
import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepositoryImpl;
import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepositoryImpl_Factory;
import io.gardenia.android.core.di.repositories.vpn.VpnRepository;
import io.gardenia.android.core.di.repositories.vpn.VpnRepositoryImpl;
import io.gardenia.android.core.di.repositories.vpn.VpnRepositoryImpl_Factory;
import io.gardenia.android.core.di.use_case.AddConfigUseCase;
import io.gardenia.android.core.di.use_case.AddConfigUseCase_Factory;
import io.gardenia.android.core.di.use_case.GetConfigByIdUseCase;
import io.gardenia.android.core.di.use_case.GetConfigByIdUseCase_Factory;
import io.gardenia.android.core.di.use_case.GetConnectionStateStreamUseCase;
import io.gardenia.android.core.di.use_case.GetConnectionStateStreamUseCase_Factory;
import io.gardenia.android.core.di.use_case.UpdateConnectionStateUseCase;
import io.gardenia.android.core.di.use_case.UpdateConnectionStateUseCase_Factory;
import io.gardenia.android.core.ui.vpn_main.VpnMainViewModel;
import io.gardenia.android.core.ui.vpn_main.VpnMainViewModel_Factory;
import io.gardenia.android.core.utils.VpnDataStore;

public final class DaggerCoreComponent {
  private DaggerCoreComponent() {
  }

  public static CoreComponent.Builder builder() {
    return new Builder();
  }

  private static final class Builder implements CoreComponent.Builder {
    private Application application;

    private AppModule appModule;

    @Override
    public Builder application(Application application) {
      // checkNotNull rejects null at the setter, so a bad argument fails at the call site instead
      // of deep inside the graph.
      this.application = Preconditions.checkNotNull(application);
      return this;
    }

    @Override
    public Builder appModule(AppModule module) {
      this.appModule = Preconditions.checkNotNull(module);
      return this;
    }

    @Override
    public CoreComponent build() {
      // The application is required, and build throws if application(...) was never called.
      // AppModule is optional and falls back to a default instance. StoreModule has no setter and
      // is always created here.
      Preconditions.checkBuilderRequirement(application, Application.class);
      if (appModule == null) {
        this.appModule = new AppModule();
      }
      return new CoreComponentImpl(appModule, new StoreModule(), application);
    }
  }

  private static final class CoreComponentImpl implements CoreComponent {
    private final CoreComponentImpl coreComponentImpl = this;

    Provider<Application> applicationProvider;

    Provider<LocalStorageRepositoryImpl> localStorageRepositoryImplProvider;

    Provider<LocalStorageRepository> provideLocalStorageRepositoryProvider;

    Provider<AddConfigUseCase> addConfigUseCaseProvider;

    Provider<GetConfigByIdUseCase> getConfigByIdUseCaseProvider;

    Provider<VpnMainViewModel> vpnMainViewModelProvider;

    Provider<MainActivityVpnViewModel> mainActivityVpnViewModelProvider;

    Provider mapOfClassOfAndProviderOfViewModelProvider;

    Provider<ViewModelFactory> viewModelFactoryProvider;

    Provider<Gson> provideGsonProvider;

    Provider<VpnDataStore> provideDataStoreProvider;

    Provider<Context> providesApplicationContextProvider;

    Provider<VpnRepositoryImpl> vpnRepositoryImplProvider;

    Provider<VpnRepository> provideVpnRepositoryProvider;

    Provider<GetConnectionStateStreamUseCase> getConnectionStateStreamUseCaseProvider;

    Provider<UpdateConnectionStateUseCase> updateConnectionStateUseCaseProvider;

    CoreComponentImpl(AppModule appModuleParam, StoreModule storeModuleParam,
        Application applicationParam) {

      initialize(appModuleParam, storeModuleParam, applicationParam);
    }

    private void initialize(AppModule appModuleParam, final StoreModule storeModuleParam,
        final Application applicationParam) {
      // InstanceFactory wraps the given Application, so every get() returns that same object.
      this.applicationProvider = InstanceFactory.create(applicationParam);
      // Each provider is created after the ones it takes, because the factories keep the
      // references they are given; creating one earlier would hand it a null field that fails on
      // first get().
      this.providesApplicationContextProvider = DoubleCheck.provider(AppModule_ProvidesApplicationContextFactory.create(appModuleParam, applicationProvider));
      this.provideGsonProvider = DoubleCheck.provider(AppModule_ProvideGsonFactory.create(appModuleParam));
      this.provideDataStoreProvider = DoubleCheck.provider(StoreModule_ProvideDataStoreFactory.create(storeModuleParam, providesApplicationContextProvider, provideGsonProvider));
      // The plain factory would build a new VpnRepositoryImpl per call; wrapping it in DoubleCheck
      // on the next line makes the VpnRepository binding one shared instance, and the raw cast
      // lets the Impl provider stand in for the interface type.
      this.vpnRepositoryImplProvider = VpnRepositoryImpl_Factory.create(provideDataStoreProvider);
      this.provideVpnRepositoryProvider = DoubleCheck.provider((Provider) vpnRepositoryImplProvider);
      this.getConnectionStateStreamUseCaseProvider = GetConnectionStateStreamUseCase_Factory.create(provideVpnRepositoryProvider);
      this.localStorageRepositoryImplProvider = LocalStorageRepositoryImpl_Factory.create(provideDataStoreProvider);
      // As with the VPN repository, this makes one LocalStorageRepository, shared by both config
      // use cases below.
      this.provideLocalStorageRepositoryProvider = DoubleCheck.provider((Provider) localStorageRepositoryImplProvider);
      this.addConfigUseCaseProvider = AddConfigUseCase_Factory.create(provideLocalStorageRepositoryProvider);
      this.getConfigByIdUseCaseProvider = GetConfigByIdUseCase_Factory.create(provideLocalStorageRepositoryProvider);
      // VpnMainViewModel takes the shared data store directly, alongside its three use cases.
      this.vpnMainViewModelProvider = VpnMainViewModel_Factory.create(getConnectionStateStreamUseCaseProvider, addConfigUseCaseProvider, getConfigByIdUseCaseProvider, provideDataStoreProvider);
      this.updateConnectionStateUseCaseProvider = UpdateConnectionStateUseCase_Factory.create(provideVpnRepositoryProvider);
      this.mainActivityVpnViewModelProvider = MainActivityVpnViewModel_Factory.create(updateConnectionStateUseCaseProvider, provideDataStoreProvider);
      // The capacity of 2 matches the two entries; each key is a view model class and each value
      // is that class's unscoped provider, so each lookup yields a new view model.
      this.mapOfClassOfAndProviderOfViewModelProvider = MapProviderFactory.<Class<? extends ViewModel>, ViewModel>builder(2)
          .put(VpnMainViewModel.class, (Provider) vpnMainViewModelProvider)
          .put(MainActivityVpnViewModel.class, (Provider) mainActivityVpnViewModelProvider)
          .build();
      // The factory itself is a singleton, but the view models it obtains through the map are not.
      this.viewModelFactoryProvider = DoubleCheck.provider(ViewModelFactory_Factory.create(mapOfClassOfAndProviderOfViewModelProvider));
    }

    @Override
    public ViewModelProvider.Factory getViewModelFactory() {
      return viewModelFactoryProvider.get();
    }

    @Override
    public Gson gson() {
      // Gson comes from a DoubleCheck provider, so every caller gets the same instance that the
      // data store was built with.
      return provideGsonProvider.get();
    }

    @Override
    public LocalStorageRepository localStorageRepository() {
      // Returns the same repository instance that AddConfigUseCase and GetConfigByIdUseCase
      // receive.
      return provideLocalStorageRepositoryProvider.get();
    }

    @Override
    public VpnRepository vpnRepository() {
      // Returns the same repository instance that the connection-state use cases receive.
      return provideVpnRepositoryProvider.get();
    }
  }
}
