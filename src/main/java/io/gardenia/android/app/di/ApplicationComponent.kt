/*
 * AppScope Dagger component that depends on CoreComponent, so it can hand out what CoreComponent
 * exposes, along with the application Context bound through its factory. It injects the
 * application, the main activity and fragment, the service starter and the tunnel service. It also
 * exposes the view-model factory and two repositories for callers that look them up without
 * injection. App creates it with factory().create after building the core component.
 */
package io.gardenia.android.app.di

import android.content.Context

import androidx.lifecycle.ViewModelProvider

import dagger.BindsInstance
import dagger.Component

import io.gardenia.android.app.App
import io.gardenia.android.app.MainVpnActivity
import io.gardenia.android.app.di.scopes.AppScope
import io.gardenia.android.app.ui.vpn_main.VpnMainFragment
import io.gardenia.android.core.di.CoreComponent
import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository
import io.gardenia.android.core.di.repositories.vpn.VpnRepository
import io.gardenia.android.core.vpn.AppVpnTunnelService
import io.gardenia.android.core.vpn.VpnServiceStarter

@AppScope
@Component(
    dependencies = [CoreComponent::class],
    modules = []
)
interface ApplicationComponent {

    val viewModelFactory: ViewModelProvider.Factory

    fun inject(application: App)
    fun inject(fragment: VpnMainFragment)
    fun inject(activity: MainVpnActivity)
    fun inject(vpnServiceStarter: VpnServiceStarter)
    fun inject(vpnTunnelService: AppVpnTunnelService)

    fun localStorageRepository(): LocalStorageRepository
    fun vpnRepository(): VpnRepository

    @Component.Factory
    interface Factory {
        fun create(
            coreComponent: CoreComponent,
            @BindsInstance applicationContext: Context
        ): ApplicationComponent
    }
}
