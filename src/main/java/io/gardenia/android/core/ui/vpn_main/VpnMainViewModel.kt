/*
 * Turns a VLESS share link into an Xray JSON config, saves it as a tunnel profile and tells the UI
 * to connect, while also passing on connection-state events. A TryConnectVpn event goes through
 * handleTryConnectVpn and createProfile to handleVlessUrl. That method builds the RootCfg tree
 * with buildConfigFromVless, serializes it with Gson and hands it to createXrayProfile.
 * createXrayProfile saves the profile, reads it back by id, and only then records it in dataStore
 * and emits ConnectVpn on liveEvent. Separately, init starts a collector that forwards every state
 * from the connection stream to connectionEvent.
 */
package io.gardenia.android.core.ui.vpn_main

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import io.gardenia.android.core.di.use_case.AddConfigUseCase
import io.gardenia.android.core.di.use_case.GetConfigByIdUseCase
import io.gardenia.android.core.di.use_case.GetConnectionStateStreamUseCase
import io.gardenia.android.core.events.ConnectionStateEvent
import io.gardenia.android.core.events.VpnMainEvent
import io.gardenia.android.core.utils.VpnDataStore
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import org.outline.TunnelConfig
import org.outline.shadowsocks.XrayConfig
import timber.log.Timber

/**
 * Holds two hot event streams, one for UI actions and one for connection state; the collector
 * started in init lives as long as viewModelScope.
 */
class VpnMainViewModel @Inject constructor(
    private val getConnectionStateStreamUseCase: GetConnectionStateStreamUseCase,
    private val addConfigUseCase: AddConfigUseCase,
    private val getConfigByIdUseCase: GetConfigByIdUseCase,
    private val dataStore: VpnDataStore,
) : ViewModel() {

    /**
     * Created with no replay and no buffer, so emit waits until every current collector has taken
     * the event; with no collector, the event is dropped rather than kept for a later one.
     */
    private val _liveEvent = MutableSharedFlow<VpnMainEvent>()
    val liveEvent: SharedFlow<VpnMainEvent> = _liveEvent.asSharedFlow()

    /**
     * Same rules as _liveEvent: a ConnectionFailure from a refused key and the states forwarded
     * from the stream reach only collectors that are active at that moment.
     */
    private val _connectionEvent = MutableSharedFlow<ConnectionStateEvent>()
    val connectionEvent: SharedFlow<ConnectionStateEvent> = _connectionEvent.asSharedFlow()

    /**
     * Runs at construction, so connection states are forwarded before any UI event arrives.
     */
    init {
        observeConnectionState()
    }

    /**
     * Only TryConnectVpn has an effect; every other VpnMainEvent is ignored.
     */
    fun handleEvent(event: VpnMainEvent) {
        when (event) {
            is VpnMainEvent.TryConnectVpn -> handleTryConnectVpn(event.key)
            else -> {}
        }
    }

    /**
     * Returns at once; the profile work runs in viewModelScope and is cancelled if the ViewModel
     * is cleared.
     */
    fun handleTryConnectVpn(key: String) {
        viewModelScope.launch {
            createProfile(key)
        }
    }

    /**
     * Passes every key to handleVlessUrl, so each key is read as a VLESS link.
     */
    private suspend fun createProfile(key: String) {
        handleVlessUrl(key)
    }

    /**
     * These nested classes mirror the Xray JSON shape. Gson names fields after the properties and,
     * with its default settings, leaves out null properties, so an unused settings block does not
     * appear in the output.
     */
    data class VNext(
        val address: String,
        val port: Int,
        val users: List<User>
    )
    data class User(val id: String, val encryption: String, val flow: String?)
    data class OutSettings(val vnext: List<VNext>)
    data class RealitySettings(
        @SerializedName("serverName")  val serverName: String,
        @SerializedName("publicKey")   val publicKey: String,
        @SerializedName("shortId")     val shortId: String?,
        @SerializedName("spiderX")     val spiderX: String,
        @SerializedName("fingerprint") val fingerprint: String?
    )
    data class TlsSettings(val serverName: String, val fingerprint: String?)
    data class TransportSettings(val path: String)
    /**
     * At most one of the three transport fields is set, chosen by network; for "tcp" all three are
     * null.
     */
    data class StreamSettings(
        val network: String,
        val security: String,
        @SerializedName("realitySettings") val realitySettings: RealitySettings?,
        val tlsSettings: TlsSettings?,
        val wsSettings: TransportSettings?,
        val httpupgradeSettings: TransportSettings?,
        val xhttpSettings: TransportSettings?
    )
    data class Outbound(
        val protocol: String,
        val settings: OutSettings,
        val streamSettings: StreamSettings
    )
    data class InSettings(val udp: Boolean)
    data class Inbound(val port: Int, val listen: String, val protocol: String, val settings: InSettings)
    data class RootCfg(val inbounds: List<Inbound>, val outbounds: List<Outbound>)

    /**
     * Throws IllegalStateException when the UUID, host, port or pbk is missing; handleVlessUrl
     * catches it. Other parameters fall back: security to "none", type to "tcp", sni to the host,
     * and an empty or absent path or spx to "/". The path goes to the ws, httpupgrade or xhttp
     * transport; realitySettings are written for "reality" and tlsSettings for "tls" only.
     */
    fun buildConfigFromVless(vlessUri: String): RootCfg {
        val u = Uri.parse(vlessUri)
        /**
         * userInfo is everything before "@", taken whole as the UUID without any format check.
         */
        val uuid = u.userInfo ?: error("Нет UUID в userInfo")
        val host = u.host ?: error("Нет host")
        /**
         * getPort gives -1 when the link names no port, so both a missing port and port 0 end in
         * error.
         */
        val port = if (u.port > 0) u.port else error("Нет port")
        val sec = u.getQueryParameter("security") ?: "none"
        val net = u.getQueryParameter("type") ?: "tcp"
        val flow = u.getQueryParameter("flow")
        val sni = u.getQueryParameter("sni") ?: host
        val fp = u.getQueryParameter("fp")
        val pbk = u.getQueryParameter("pbk") ?: error("Нет pbk (public key)")
        val shortId = u.getQueryParameter("sid")
        /**
         * Both "spx=" and an absent spx give "/", while "spx=/abc" is kept as it is.
         */
        val spider = (u.getQueryParameter("spx") ?: "").ifEmpty { "/" }
        val transport = TransportSettings((u.getQueryParameter("path") ?: "").ifEmpty { "/" })

        return RootCfg(
            inbounds = listOf(
                Inbound(
                    port = 1080,
                    listen = "127.0.0.1",
                    protocol = "socks",
                    settings = InSettings(udp = true)
                )
            ),
            outbounds = listOf(
                Outbound(
                    protocol = "vless",
                    settings = OutSettings(
                        vnext = listOf(
                            VNext(
                                address = host,
                                port = port,
                                users = listOf(
                                    User(
                                        id = uuid,
                                        encryption = "none",
                                        flow = flow
                                    )
                                )
                            )
                        )
                    ),
                    streamSettings = StreamSettings(
                        network = net,
                        security = sec,
                        realitySettings = RealitySettings(
                            serverName = sni,
                            publicKey = pbk,
                            shortId = shortId,
                            spiderX = spider,
                            fingerprint = fp
                        ).takeIf { sec == "reality" },
                        tlsSettings = TlsSettings(sni, fp).takeIf { sec == "tls" },
                        wsSettings = transport.takeIf { net == "ws" },
                        httpupgradeSettings = transport.takeIf { net == "httpupgrade" },
                        xhttpSettings = transport.takeIf { net == "xhttp" }
                    )
                )
            )
        )
    }

    /**
     * A refused key is logged and sent as ConnectionFailure, so no ConnectVpn event is sent.
     */
    private suspend fun handleVlessUrl(url: String) {
        // Catches errors from parsing and serializing; createXrayProfile catches its own errors,
        // so a failed save does not produce ConnectionFailure.
        try {
            val config = vlessToJson(url)
            // Passing "" as subscriptionId gives the id "_xray", so every profile made here has
            // that same id.
            createXrayProfile(config, "")
            // The generated JSON holds the user's UUID, so it is not logged
            Timber.tag("QWER").e("Xray config created")
        } catch (e: Exception) {
            Timber.d(e)
            sendConnectionEvent(ConnectionStateEvent.ConnectionFailure)
        }
    }

    private suspend fun createXrayProfile(xrayJson: String, subscriptionId: String) {
        // The profile is saved, then read back by id, and only a profile that reads back is made
        // current and sent as ConnectVpn.
        try {
            val profile = TunnelConfig().apply {
                tunnelType = "xray"
                // Example: subscriptionId "abc" gives "abc_xray"; tunnelType is set on the line
                // above, so the template sees "xray".
                id = "${subscriptionId}_${tunnelType}"
                xrayConfig = XrayConfig().apply { config = xrayJson }
            }
            addConfigUseCase.invoke(profile)
            val createdProfile = getProfileById(profile.id)
            // On a null read the method returns after logging, so the UI sees neither ConnectVpn
            // nor ConnectionFailure.
            if (createdProfile == null) {
                Timber.tag("QWER").e("createdProfile == null")
                return
            }
            dataStore.setCurrentConfig(profile)
            sendEvent(VpnMainEvent.ConnectVpn(profile))
            Timber.tag("QWER").e("PrepareSuccess $profile")
        } catch (e: Exception) {
            Timber.d(e)
            Timber.tag("QWER").e("Failure")
        }
    }

    /**
     * Throws whatever buildConfigFromVless throws, so callers must catch it; a new Gson is made on
     * each call.
     */
    fun vlessToJson(vlessUri: String): String {
        val cfg = buildConfigFromVless(vlessUri)
        return Gson().toJson(cfg)
    }

    private suspend fun getProfileById(id: String): TunnelConfig? {
        return getConfigByIdUseCase.invoke(id)
    }

    /**
     * The collect runs until viewModelScope is cancelled and passes each item to
     * handleConnectionState.
     */
    private fun observeConnectionState() {
        viewModelScope.launch {
            getConnectionStateStreamUseCase.invoke().collect { event ->
                handleConnectionState(event)
            }
        }
    }

    /**
     * Public, so a caller can push a state onto connectionEvent just as the stream does; each call
     * launches its own coroutine and returns at once.
     */
    fun handleConnectionState(event: ConnectionStateEvent) {
        viewModelScope.launch { sendConnectionEvent(event) }
    }

    private suspend fun sendConnectionEvent(event: ConnectionStateEvent) {
        _connectionEvent.emit(event)
    }

    /**
     * Suspends until each current liveEvent collector has the event, following the rules given at
     * _liveEvent.
     */
    private suspend fun sendEvent(event: VpnMainEvent) {
        _liveEvent.emit(event)
    }
}
