/*
 * Builds the app-level component on top of CoreComponent. factory() hands out a Factory whose
 * create checks both arguments and wraps them in ApplicationComponentImpl. Each provision method
 * forwards to the matching CoreComponent method and fails if that returns null, so those objects
 * and their scope belong to the core component. Only AppVpnTunnelService has a member to fill: its
 * VpnDataStore, built here from the bound application context and the core Gson.
 */
package io.gardenia.android.app.di;

import android.content.Context;

import androidx.lifecycle.ViewModelProvider;

import dagger.internal.Preconditions;

import io.gardenia.android.app.App;
import io.gardenia.android.app.MainVpnActivity;
import io.gardenia.android.app.ui.vpn_main.VpnMainFragment;
import io.gardenia.android.core.di.CoreComponent;
import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository;
import io.gardenia.android.core.di.repositories.vpn.VpnRepository;
import io.gardenia.android.core.utils.VpnDataStore;
import io.gardenia.android.core.utils.VpnDataStore_Factory;
import io.gardenia.android.core.vpn.AppVpnTunnelService;
import io.gardenia.android.core.vpn.VpnServiceStarter;

public final class DaggerApplicationComponent {
  /**
   * Never instantiated; the only way in is factory().
   */
  private DaggerApplicationComponent() {
  }

  /**
   * The Factory holds no state, so each call returning a new one changes nothing.
   */
  public static ApplicationComponent.Factory factory() {
    return new Factory();
  }

  private static final class Factory implements ApplicationComponent.Factory {
    @Override
    public ApplicationComponent create(CoreComponent coreComponent, Context applicationContext) {
      // A null argument throws NullPointerException here, not later inside a provision method.
      Preconditions.checkNotNull(coreComponent);
      Preconditions.checkNotNull(applicationContext);
      return new ApplicationComponentImpl(coreComponent, applicationContext);
    }
  }

  /**
   * Keeps both arguments for its lifetime and caches nothing, so every provision call asks
   * CoreComponent again.
   */
  private static final class ApplicationComponentImpl implements ApplicationComponent {
    private final CoreComponent coreComponent;

    private final Context applicationContext;

    ApplicationComponentImpl(CoreComponent coreComponentParam, Context applicationContextParam) {
      this.coreComponent = coreComponentParam;
      this.applicationContext = applicationContextParam;
    }

    // VpnDataStore is not exposed by CoreComponent, so its @Inject constructor builds a new one
    // from the bound context and the core Gson on every injection.
    private VpnDataStore vpnDataStore() {
      return VpnDataStore_Factory.newInstance(applicationContext, Preconditions.checkNotNullFromComponent(coreComponent.gson()));
    }

    @Override
    public ViewModelProvider.Factory getViewModelFactory() {
      // checkNotNullFromComponent throws NullPointerException if the core component hands back
      // null.
      return Preconditions.checkNotNullFromComponent(coreComponent.getViewModelFactory());
    }

    @Override
    public LocalStorageRepository localStorageRepository() {
      return Preconditions.checkNotNullFromComponent(coreComponent.localStorageRepository());
    }

    @Override
    public VpnRepository vpnRepository() {
      return Preconditions.checkNotNullFromComponent(coreComponent.vpnRepository());
    }

    // App, VpnMainFragment, MainVpnActivity and VpnServiceStarter declare no @Inject members, so
    // there is nothing to fill.
    @Override
    public void inject(App application) {
    }

    @Override
    public void inject(VpnMainFragment fragment) {
    }

    @Override
    public void inject(MainVpnActivity activity) {
    }

    @Override
    public void inject(VpnServiceStarter vpnServiceStarter) {
    }

    @Override
    public void inject(AppVpnTunnelService vpnTunnelService) {
      // AppVpnTunnelService.onCreate reaches this through AppProvider, so dataStore is set before
      // the service starts, stops or restores a tunnel.
      injectAppVpnTunnelService(vpnTunnelService);
    }

    private AppVpnTunnelService injectAppVpnTunnelService(AppVpnTunnelService instance) {
      // dataStore is the only @Inject member AppVpnTunnelService declares. The helper returns the
      // instance so it can be chained, but inject ignores the result.
      instance.dataStore = vpnDataStore();
      return instance;
    }
  }
}
