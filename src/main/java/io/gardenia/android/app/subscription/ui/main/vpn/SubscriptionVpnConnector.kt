/*
 * Turns a subscription node into an Xray tunnel config, then starts or stops it through the app's
 * bound tunnel service. connect builds the config, saves it on the IO dispatcher, makes it the VPN
 * repository's current config, checks VPN permission, starts and binds the service, calls
 * startTunnel and unbinds. disconnect binds the same way and passes stopTunnel an id chosen from
 * the current config. Both repositories are fetched from the App component on every access, so the
 * context must belong to an App application.
 */
package io.gardenia.android.app.subscription.ui.main.vpn

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.VpnService
import android.os.IBinder
import io.gardenia.android.app.App
import io.gardenia.android.app.di.ApplicationComponent
import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository
import io.gardenia.android.core.di.repositories.vpn.VpnRepository
import io.gardenia.android.core.vpn.AppVpnTunnelService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.outline.IVpnTunnelService
import org.outline.TunnelConfig
import org.outline.shadowsocks.XrayConfig

class SubscriptionVpnConnector(context: Context) {
    /**
     * The application context outlives any activity passed in, and it is what the component getter
     * casts to App.
     */
    private val appContext = context.applicationContext

    /**
     * The config is stored and made current before the permission check, so a
     * VpnPermissionRequiredException still leaves it saved and current.
     */
    suspend fun connect(
        subscriptionId: Long,
        nodeId: Long,
        nodeName: String?,
        host: String?,
        configJson: String?,
    ) {
        val tunnelConfig =
            TunnelConfig().apply {
                id = buildTunnelId(subscriptionId, nodeId)
                name = nodeName
                tunnelType = XRAY_TUNNEL_TYPE
                xrayConfig =
                    XrayConfig().apply {
                        this.host = host
                        config = configJson
                    }
            }

        // Only the storage write moves to the IO dispatcher; the repository call and the service
        // binding run on the caller's context.
        withContext(Dispatchers.IO) {
            localStorageRepository.addConfig(tunnelConfig)
        }
        vpnRepository.setCurrentConfig(tunnelConfig)
        connectDirectly(tunnelConfig)
    }

    suspend fun disconnect(subscriptionId: Long?) {
        disconnectDirectly(subscriptionId)
    }

    private suspend fun connectDirectly(tunnelConfig: TunnelConfig) {
        // A non-null intent means the user still has to grant VPN permission.
        val prepareIntent = VpnService.prepare(appContext)
        if (prepareIntent != null) {
            // The exception carries the prepare intent; in this case no service is started or
            // bound.
            throw VpnPermissionRequiredException(prepareIntent)
        }

        val intent = Intent(appContext, AppVpnTunnelService::class.java)
        // Starting the service before binding keeps it running after unbindService, since a
        // service created only by a BIND_AUTO_CREATE binding is destroyed when its last client
        // unbinds.
        appContext.startService(intent)

        val (vpnService, connection) = connectToVpnService()
        vpnService.startTunnel(tunnelConfig)
        appContext.unbindService(connection)
    }

    private suspend fun disconnectDirectly(subscriptionId: Long?) {
        val (vpnService, connection) = connectToVpnService()
        val tunnelId = when (subscriptionId) {
            // An empty id stops whatever tunnel runs.
            null -> ""
            // The node is not known here: the current config's tunnel is stopped when it is one of
            // this subscription's. Node 0 matches no tunnel, so another one is left running.
            else -> vpnRepository.getCurrentConfig()?.id
                ?.takeIf { it.startsWith("subscription-$subscriptionId-node-") } ?: buildTunnelId(subscriptionId, 0L)
        }
        vpnService.stopTunnel(tunnelId)
        appContext.unbindService(connection)
    }

    private suspend fun connectToVpnService(): Pair<IVpnTunnelService, ServiceConnection> {
        // Suspends until onServiceConnected delivers the binder, then resumes with the proxy from
        // Stub.asInterface and the connection, which the caller unbinds after its call.
        return suspendCancellableCoroutine { cont ->
            val intent = Intent(appContext, AppVpnTunnelService::class.java)
            val serviceConnection =
                object : ServiceConnection {
                    override fun onServiceConnected(
                        name: ComponentName?,
                        service: IBinder?,
                    ) {
                        val vpnService = IVpnTunnelService.Stub.asInterface(service)
                        // The connection object itself is handed back so the caller unbinds the
                        // same instance that was bound.
                        cont.resume(vpnService to this)
                    }

                    override fun onServiceDisconnected(name: ComponentName?) {}
                }
            // bindService returns false when the service can't be bound; throwing inside the block
            // ends the suspension with that exception rather than waiting for a callback.
            val success = appContext.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            if (!success) {
                throw RuntimeException("Failed to bind to VPN service")
            }
            // If the coroutine is cancelled before the binder arrives, the binding is released
            // here, because no caller will receive the connection to unbind it.
            cont.invokeOnCancellation {
                appContext.unbindService(serviceConnection)
            }
        }
    }

    private val applicationComponent: ApplicationComponent
        get() = (appContext as App).appComponent

    private val vpnRepository: VpnRepository
        get() = applicationComponent.vpnRepository()

    private val localStorageRepository: LocalStorageRepository
        get() = applicationComponent.localStorageRepository()

    companion object {
        private const val XRAY_TUNNEL_TYPE = "xray"

        // Each node of each subscription gets its own id, e.g. "subscription-3-node-12".
        private fun buildTunnelId(
            subscriptionId: Long,
            nodeId: Long,
        ): String = "subscription-$subscriptionId-node-$nodeId"
    }
}
