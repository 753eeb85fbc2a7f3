/*
 * Single activity that drives the VPN tunnel service over AIDL. On every resume it binds
 * AppVpnTunnelService and registers a status broadcast receiver. Status broadcasts come back
 * through onStatusChanged, which stores the status and forwards it to MainActivityVpnViewModel.
 * Connecting first obtains VPN consent, then asks the view model for the current config, and the
 * tunnel starts when the view model emits StartConnectionWithConfig. Service calls made before
 * binding completes are queued and replayed in onServiceConnected. Other components send connect
 * or disconnect commands through the intents built by startConnect and startDisconnect in the
 * companion.
 */
package io.gardenia.android.app

import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import io.gardenia.android.app.di.ApplicationComponent
import io.gardenia.android.core.MainActivityVpnViewModel
import io.gardenia.android.core.di.repositories.local_storage.LocalStorageRepository
import io.gardenia.android.core.di.repositories.vpn.VpnRepository
import io.gardenia.android.core.events.ConnectionStateEvent
import io.gardenia.android.core.events.MainEvent
import io.gardenia.android.core.vpn.AppVpnTunnelService
import io.gardenia.android.core.vpn.VpnTunnelBroadcastReceiver
import io.gardenia.android.core.vpn.VpnTunnelStatusChangeListener
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.outline.IVpnTunnelService
import org.outline.TunnelConfig

/**
 * Key used to read the tunnel id from the config returned by viewModel.loadTunnel().
 */
internal const val TUNNEL_ID_KEY = "id"

class MainVpnActivity : AppCompatActivity(), VpnTunnelStatusChangeListener {

    private val REQUEST_CODE_PREPARE_VPN = 100
    /**
     * Re-read on every access, so it reflects the component App currently holds. The lazy
     * repositories below keep whatever they got on first use.
     */
    private val component: ApplicationComponent get() = (applicationContext as App).appComponent

    private val viewModel: MainActivityVpnViewModel by viewModels { component.viewModelFactory }
    private val vpnRepository: VpnRepository by lazy { component.vpnRepository() }
    private val localStorageRepository: LocalStorageRepository by lazy { component.localStorageRepository() }

    private var vpnTunnelService: IVpnTunnelService? = null
    // Calls asked for before the service is bound wait here, in order, for onServiceConnected.
    private val pendingServiceCalls = mutableListOf<(IVpnTunnelService) -> Unit>()
    /**
     * Last status taken from a broadcast or a status check. isConnected and markNeedReconnect read
     * it; neither queries the service.
     */
    var status = AppVpnTunnelService.TunnelStatus.DISCONNECTED
    /**
     * Set while the system VPN consent dialog is showing, so onPause leaves the receiver
     * registered.
     */
    private var isPermissionRequesting: Boolean = false

    /**
     * Given this activity as its status listener, so tunnel broadcasts end up in onStatusChanged.
     */
    private val vpnTunnelBroadcastReceiver = VpnTunnelBroadcastReceiver(this)
    private val vpnServiceConnection = object : ServiceConnection {
        override fun onServiceDisconnected(className: ComponentName) {
            // On an unexpected disconnect, the UI is set to Disconnected and the service is bound
            // again with BIND_AUTO_CREATE so it gets recreated. The intent carries an autostart
            // flag.
            viewModel.handleEvent(MainEvent.UpdateVpnConnectionState(ConnectionStateEvent.Disconnected))

            val intent = Intent(baseContext, AppVpnTunnelService::class.java).apply {
                putExtra("autostart", true)
                putExtra(
                    AppVpnTunnelService.MessageData.ERROR_REPORTING_API_KEY.value,
                    "errorReportingApiKey"
                )
            }
            baseContext.bindService(intent, this, Context.BIND_AUTO_CREATE)
        }

        override fun onServiceConnected(className: ComponentName, binder: IBinder) {
            val service = IVpnTunnelService.Stub.asInterface(binder)
            vpnTunnelService = service
            // The queue is copied and cleared before the calls run. Because vpnTunnelService is
            // already set, a call that uses withService again runs at once instead of changing the
            // list being iterated.
            pendingServiceCalls.toList().also { pendingServiceCalls.clear() }.forEach { it(service) }
            // Asks the view model for the last config again, now that isTunnelActive can reach the
            // bound service.
            viewModel.handleEvent(MainEvent.GetLastConfigToCheckStatus)
        }
    }

    @Throws(ActivityNotFoundException::class)
    private fun prepareVpnService(): Boolean {
        // Returns null when consent was already granted. Otherwise the consent intent is launched,
        // this returns false, and connecting resumes in onActivityResult.
        val prepareIntent = VpnService.prepare(baseContext)
        if (prepareIntent != null) {
            isPermissionRequesting = true
            startActivityForResult(prepareIntent, REQUEST_CODE_PREPARE_VPN)
            return false
        }
        return true
    }

    override fun onStatusChanged(status: AppVpnTunnelService.TunnelStatus) {
        // INVALID is dropped without touching the stored status. RECONNECTING is shown as
        // Connecting, and every status not listed, including DISCONNECTED, is shown as
        // Disconnected.
        if(status ==  AppVpnTunnelService.TunnelStatus.INVALID) return
        this.status = status
        val state = when(status) {
            AppVpnTunnelService.TunnelStatus.CONNECTED -> ConnectionStateEvent.Connected
            AppVpnTunnelService.TunnelStatus.RECONNECTING -> ConnectionStateEvent.Connecting
            AppVpnTunnelService.TunnelStatus.CONNECTION_FAILURE -> ConnectionStateEvent.ConnectionFailure
            else -> ConnectionStateEvent.Disconnected
        }

        viewModel.handleEvent(MainEvent.UpdateVpnConnectionState(state))
    }

    /**
     * Handles the result of the VPN permission request started in prepareVpnService().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (requestCode == REQUEST_CODE_PREPARE_VPN) {
            // Consent granted: continue the same path connect() takes. Consent denied: reset the
            // UI to Disconnected.
            if (resultCode == RESULT_OK) {
                viewModel.handleEvent(MainEvent.GetCurrentConfigAndStartConnection)
            } else {
                viewModel.handleEvent(MainEvent.UpdateVpnConnectionState(ConnectionStateEvent.Disconnected))
            }
        }
    }

    fun connect() {
        if (prepareVpnService()) {
            viewModel.handleEvent(MainEvent.GetCurrentConfigAndStartConnection)
        }
    }

    fun disconnect(subsId: String?) {
        // The return inside let leaves disconnect itself. With subsId "42" a stored id such as
        // "sub-42-a" matches because the match is a substring test. With null, any stored tunnel
        // is stopped. Nothing happens when no tunnel is loaded or the id does not match.
        viewModel.loadTunnel()?.let { config ->
            val tunnelId = config.getString(TUNNEL_ID_KEY)
                ?.takeIf { subsId == null || it.contains(subsId) } ?: return

            // Errors thrown by the remote stopTunnel call are caught and discarded.
            withService { runCatching { it.stopTunnel(tunnelId) } }
        }
    }

    private fun withService(call: (IVpnTunnelService) -> Unit) {
        val service = vpnTunnelService
        // Runs immediately once bound; before that, the call is queued for onServiceConnected.
        if (service != null) call(service) else pendingServiceCalls.add(call)
    }

    fun isConnected(): Boolean {
        return status == AppVpnTunnelService.TunnelStatus.CONNECTED
    }

    private var reconnectionHandler: Handler? = null
    private var needReconnect = false

    /**
     * When connected, this stops the stored tunnel through disconnect(null); otherwise it does
     * nothing.
     */
    fun reconnectIfNeeded() {
        if (isConnected()) {
            disconnect(null)
        }
    }

    @Throws(InterruptedException::class, JSONException::class)
    fun getActiveTunnelId(): String? {
        if (!isConnected()) return null
        val config = viewModel.loadTunnel()
        // Returns null when not connected. Otherwise it prefers the id in the stored tunnel config
        // and falls back to the view model's current config.
        return config?.getString(TUNNEL_ID_KEY) ?: viewModel.currentConfig?.id
    }

    fun markNeedReconnect(need: Boolean) {
        if (!need) {
            needReconnect = false
            return
        }
        // A request to reconnect is recorded only if a tunnel is connected at this moment; passing
        // false always clears it.
        needReconnect = isConnected()
    }

    fun needReconnect(): Boolean {
        return needReconnect
    }

    fun isServiceConnected(): Boolean {
        return vpnTunnelService != null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        WindowCompat.setDecorFitsSystemWindows(window, false)

        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT

        val windowInsetsController = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.isAppearanceLightStatusBars = false
        windowInsetsController.isAppearanceLightNavigationBars = false


        // installSplashScreen has to run before super.onCreate. The false condition dismisses the
        // splash at the first frame.
        val splashScreen = installSplashScreen()
        splashScreen.setKeepOnScreenCondition { false }

        // Injection happens before super.onCreate, so injected members are set before restored
        // fragments are created.
        component.inject(this)
        super.onCreate(savedInstanceState)

        reconnectionHandler = Handler(Looper.getMainLooper())
        observeEvents()
        setContentView(R.layout.layout_activity_vpn)
        // Handles a connect or disconnect command when the activity is launched by startConnect or
        // startDisconnect.
        handleIntentCommand(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so later getIntent calls see the new command, which is then
        // removed once handled.
        setIntent(intent)
        handleIntentCommand(intent)
    }

    private fun observeEvents() {
        // Collection runs on the main thread in lifecycleScope for as long as the activity exists.
        lifecycleScope.launch {
            viewModel.liveEvent.collect {
                handleEvents(it)
            }
        }
    }

    private fun handleEvents(event: MainEvent) {
        when (event) {
            is MainEvent.StartConnectionWithConfig -> {
                // Queued until the service binds if it is not bound yet.
                withService { it.startTunnel(event.config) }
            }

            is MainEvent.CheckLastTunnelStatus -> {
                handleTunnelStatus(event.config)
            }

            else -> return
        }
    }

    private fun handleTunnelStatus(tunnelConfig: TunnelConfig?) {
        if (tunnelConfig == null) return

        var isActive = false
        // If the service is unbound or the remote call throws, isActive stays false and
        // DISCONNECTED is reported.
        runCatching {
            isActive = vpnTunnelService?.isTunnelActive(tunnelConfig.id) ?: false
        }
        onStatusChanged(
            if (isActive) AppVpnTunnelService.TunnelStatus.CONNECTED
            else AppVpnTunnelService.TunnelStatus.DISCONNECTED
        )
    }

    private fun bindVpnBroadcastReceiver() {
        val filter = IntentFilter("io.gardenia.android.app.onStatusChange")
        filter.priority = 1000
        filter.addCategory(packageName)
        // Receives only the app's status action with this package as category, and the receiver is
        // not exported to other apps. The service bind uses BIND_AUTO_CREATE, so it creates the
        // service if it is not running.
        registerReceiver(vpnTunnelBroadcastReceiver, filter, RECEIVER_NOT_EXPORTED)

        bindService(
            Intent(this, AppVpnTunnelService::class.java),
            vpnServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    override fun onResume() {
        super.onResume()
        // Any consent dialog has closed by the time the activity resumes. The receiver and binding
        // are set up again here, and a status check is requested.
        isPermissionRequesting = false
        viewModel.handleEvent(MainEvent.GetLastConfigToCheckStatus)
        bindVpnBroadcastReceiver()
    }

    override fun onPause() {
        if (!isPermissionRequesting) {
            unregisterReceiver(vpnTunnelBroadcastReceiver)
        }
        super.onPause()
    }

    override fun onStart() {
        super.onStart()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every pending callback and message, so none runs after destroy.
        reconnectionHandler?.removeCallbacksAndMessages(null)
        reconnectionHandler = null
    }

    override fun onSupportNavigateUp(): Boolean {
        return super.onSupportNavigateUp()
    }

    private fun handleIntentCommand(intent: Intent?) {
        intent ?: return
        val command = intent.getStringExtra(EXTRA_COMMAND) ?: return

        when(command) {
            COMMAND_CONNECT -> handleConnectCommand(intent)
            COMMAND_DISCONNECT -> handleDisconnectCommand(intent)
        }

        // Removing the command from the stored intent stops a later pass over the same intent from
        // repeating it. Commands other than the two below are ignored but still removed.
        intent.removeExtra(EXTRA_COMMAND)
    }

    private fun handleConnectCommand(intent: Intent) {
        // The typed getParcelableExtra exists only from API 33. Older versions use the deprecated
        // untyped form.
        val parcel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(EXTRA_TUNNEL_CONFIG, TunnelConfig::class.java)
        else
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<TunnelConfig>(EXTRA_TUNNEL_CONFIG)
        parcel ?: return

        // The config is saved on the IO dispatcher, then made current and connected on the main
        // thread. connect() may stop at the consent dialog and finish in onActivityResult.
        lifecycleScope.launch {
            withContext(Dispatchers.IO) {
                localStorageRepository.addConfig(parcel)
            }
            vpnRepository.setCurrentConfig(parcel)
            connect()
        }
    }

    private fun handleDisconnectCommand(intent: Intent) {
        val id = intent.getLongExtra(EXTRA_SUBSCRIPTION_ID, -1L)
        // A missing extra reads as -1 and becomes null, which stops any tunnel. An id of 42
        // becomes "42" for the substring match in disconnect.
        val subscriptionId = if (id < 0) null else id.toString()
        disconnect(subscriptionId)
    }

    companion object {
        private const val EXTRA_COMMAND = "io.gardenia.android.app.EXTRA_COMMAND"
        private const val EXTRA_TUNNEL_CONFIG = "io.gardenia.android.app.EXTRA_TUNNEL_CONFIG"
        private const val EXTRA_SUBSCRIPTION_ID = "io.gardenia.android.app.EXTRA_SUBSCRIPTION_ID"
        private const val COMMAND_CONNECT = "connect"
        private const val COMMAND_DISCONNECT = "disconnect"

        fun startConnect(context: Context, config: TunnelConfig, subscriptionId: Long) {
            val intent = Intent(context, MainVpnActivity::class.java).apply {
                putExtra(EXTRA_COMMAND, COMMAND_CONNECT)
                putExtra(EXTRA_TUNNEL_CONFIG, config)
                putExtra(EXTRA_SUBSCRIPTION_ID, subscriptionId)
                // NEW_TASK lets the command be sent from a context that is not an activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }

        fun startDisconnect(context: Context, subscriptionId: Long?) {
            val intent = Intent(context, MainVpnActivity::class.java).apply {
                putExtra(EXTRA_COMMAND, COMMAND_DISCONNECT)
                // Omitting the id sends a disconnect that applies to any stored tunnel.
                if (subscriptionId != null) {
                    putExtra(EXTRA_SUBSCRIPTION_ID, subscriptionId)
                }
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
