/*
 * Clients bind to get an IVpnTunnelService binder whose calls go to start, stop and a check
 * against activeTunnel. start replaces whatever runs, saves the config as the last tunnel and
 * reports CONNECTED, or reports CONNECTION_FAILURE when the engine refuses it. stop clears the
 * saved tunnel and reports DISCONNECTED. onBind and onStartCommand both bring the saved tunnel
 * back when the intent asks for autostart. dataStore is filled during onCreate, before any of
 * these run.
 */
package io.gardenia.android.core.vpn

import android.content.Intent
import android.net.VpnService
import android.os.IBinder
import io.gardenia.android.app.TUNNEL_ID_KEY
import io.gardenia.android.core.AppProvider
import io.gardenia.android.core.utils.VpnDataStore
import javax.inject.Inject
import org.json.JSONObject
import org.outline.IVpnTunnelService
import org.outline.TunnelConfig
import timber.log.Timber
import xray.engine.XrayEngine

/**
 * Runs one tunnel at a time in the Xray engine. The last started tunnel and the tunnel status are
 * kept in VpnDataStore, and every status change is broadcast to the app's screens.
 */
class AppVpnTunnelService : VpnService() {

    /**
     * Names travel as strings in STATUS_EXTRA and are matched by exact name in
     * VpnTunnelBroadcastReceiver, so renaming a constant turns it into INVALID there.
     */
    enum class TunnelStatus {
        INVALID,
        CONNECTED,
        DISCONNECTED,
        RECONNECTING,
        CONNECTION_FAILURE
    }

    enum class MessageData(val value: String) {
        ERROR_REPORTING_API_KEY("errorReportingApiKey")
    }

    @Inject
    lateinit var dataStore: VpnDataStore

    private val engine = XrayEngine()
    private var activeTunnel: TunnelConfig? = null

    private val binder = object : IVpnTunnelService.Stub() {
        override fun startTunnel(config: TunnelConfig): Boolean = start(config)

        override fun stopTunnel(tunnelId: String) = stop(tunnelId)

        // True only when the engine runs and the given id matches the tunnel this service started
        // last.
        override fun isTunnelActive(tunnelId: String): Boolean =
            engine.isRunning && activeTunnel?.id == tunnelId
    }

    /**
     * The application must implement AppProvider, or the cast throws. Injecting here fills
     * dataStore before onBind or onStartCommand can use it.
     */
    override fun onCreate() {
        super.onCreate()
        (application as AppProvider).inject(this)
    }

    override fun onBind(intent: Intent?): IBinder {
        restoreOnAutostart(intent)
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        restoreOnAutostart(intent)
        // A sticky service restarted by the system gets a null intent, so restoreOnAutostart does
        // nothing on such a restart.
        return START_STICKY
    }

    override fun onDestroy() {
        // The tunnel ends with the service; the saved tunnel stays for the next autostart.
        engine.stop()
        super.onDestroy()
    }

    private fun start(config: TunnelConfig): Boolean {
        // Stopping first and clearing activeTunnel means a refused config leaves nothing marked
        // active, so isTunnelActive is false for the old tunnel too.
        engine.stop()
        activeTunnel = null
        try {
            engine.start(config.xrayConfig?.config)
        } catch (e: IllegalArgumentException) {
            Timber.e(e, "Tunnel %s refused", config.id)
            changeStatus(TunnelStatus.CONNECTION_FAILURE)
            // On failure the saved tunnel is neither replaced nor cleared.
            return false
        }
        activeTunnel = config
        // The saved JSON pairs the id with the Gson form of the whole config. restoreOnAutostart
        // reads that config back under TUNNEL_CONFIG_KEY.
        val tunnel = JSONObject()
            .put(TUNNEL_ID_KEY, config.id)
            .put(TUNNEL_CONFIG_KEY, dataStore.gson.toJson(config))
        // The join makes the save finish before CONNECTED is stored and broadcast.
        dataStore.saveAsync(tunnel).join()
        changeStatus(TunnelStatus.CONNECTED)
        return true
    }

    /**
     * An empty id stops whatever runs; another tunnel's id leaves the running one alone.
     */
    private fun stop(tunnelId: String) {
        val running = activeTunnel
        // For example, with tunnel "a" running, stop("b") returns at once, while stop("") or
        // stop("a") stops it. With nothing running, any id goes on to clear the saved tunnel and
        // report DISCONNECTED.
        if (running != null && tunnelId.isNotEmpty() && tunnelId != running.id) return
        engine.stop()
        activeTunnel = null
        dataStore.clearLastActiveTunnelAsync().join()
        changeStatus(TunnelStatus.DISCONNECTED)
    }

    private fun restoreOnAutostart(intent: Intent?) {
        // The explicit extra must be true and the engine idle, so a repeated autostart does not
        // restart a tunnel that already runs.
        if (intent?.getBooleanExtra(AUTOSTART_EXTRA, false) != true || engine.isRunning) return
        // When no tunnel was saved there is nothing to restore.
        val tunnel = dataStore.loadAsync().join() ?: return
        // The restore goes through start, so it saves the tunnel again and broadcasts its status
        // like any other start.
        start(dataStore.gson.fromJson(tunnel.getString(TUNNEL_CONFIG_KEY), TunnelConfig::class.java))
    }

    private fun changeStatus(status: TunnelStatus) {
        // The status is stored before the broadcast, so a receiver that reads the store sees the
        // new value.
        dataStore.setTunnelStatusAsync(status).join()
        // setPackage keeps delivery inside this app. Because the intent carries the package name
        // as a category, a receiver's IntentFilter must list that category to match.
        sendBroadcast(
            Intent(STATUS_CHANGE_ACTION)
                .addCategory(packageName)
                .setPackage(packageName)
                .putExtra(STATUS_EXTRA, status.name)
        )
    }

    companion object {
        const val AUTOSTART_EXTRA = "autostart"
        const val STATUS_CHANGE_ACTION = "io.gardenia.android.app.onStatusChange"
        const val STATUS_EXTRA = "status"
        private const val TUNNEL_CONFIG_KEY = "config"
    }
}
