/*
 * Robolectric tests for rules that need no running screen. They cover how VpnDataStore keeps
 * configs, the last active tunnel, the tunnel status and the rotating config port. They also check
 * how VpnMainViewModel turns a VLESS key into Xray JSON and which keys it rejects, that
 * addClickWithData keeps a click span next to a bold span, and when ResilientDns turns to its
 * fallback resolver. Each test starts from resetAppState, so the DataStore is empty and the
 * store's defaults show.
 */
package io.gardenia.android.core

import android.graphics.Color
import android.graphics.Typeface
import android.text.SpannableStringBuilder
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.datastore.preferences.core.edit
import com.google.gson.Gson
import io.gardenia.android.app.App
import io.gardenia.android.app.resetAppState
import io.gardenia.android.app.subscription.data.ResilientDns
import io.gardenia.android.core.ui.vpn_main.VpnMainViewModel
import io.gardenia.android.core.utils.addClickWithData
import io.gardenia.android.core.utils.VpnDataStore
import io.gardenia.android.core.utils.dataStore
import io.gardenia.android.core.vpn.AppVpnTunnelService.TunnelStatus
import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException
import kotlinx.coroutines.runBlocking
import okhttp3.Dns
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.outline.TunnelConfig
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules the key screen and the VPN service rest on. */
@RunWith(RobolectricTestRunner::class)
class CoreRulesTest {

    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() = resetAppState()

    @Test
    fun dataStoreKeepsConfigsTunnelStatusAndPortCycle() = runBlocking {
        val store = VpnDataStore(app, Gson())
        assertNull(store.getConfigs())
        // A stored literal "null" must read back as no configs, the same as a missing key.
        app.dataStore.edit { it[VpnDataStore.CONFIGS] = "null" }
        assertNull(store.getConfigs())
        store.setConfigs(arrayListOf(TunnelConfig().apply { id = "a" }, TunnelConfig().apply { id = "b" }))
        assertEquals(listOf("a", "b"), store.getConfigs()!!.map { it.id })

        assertNull(store.getCurrentConfig())
        store.setCurrentConfig(TunnelConfig().apply { id = "b" })
        assertEquals("b", store.getCurrentConfig()!!.id)

        // With nothing saved, load gives null. After clearLastActiveTunnel it must give null
        // again.
        assertNull(store.load())
        store.save(JSONObject().put("id", "t"))
        assertEquals("t", store.load()!!.getString("id"))
        store.clearLastActiveTunnel()
        assertNull(store.load())
        // Stored text that is not JSON must read as no saved tunnel instead of throwing.
        app.dataStore.edit { it[VpnDataStore.TUNNEL_KEY] = "{broken" }
        assertNull(store.load())

        // An empty store reads as DISCONNECTED.
        assertEquals(TunnelStatus.DISCONNECTED, store.getTunnelStatus())
        store.setTunnelStatus(TunnelStatus.RECONNECTING)
        assertEquals(TunnelStatus.RECONNECTING, store.getTunnelStatus())

        assertEquals(12080, store.getConfigPort())
        // Each update moves the port one step. Starting at 12080, six steps give 12081 to 12085
        // and then wrap to 12080, so the cycle spans six ports.
        val ports = (1..6).map { store.updateConfigPortValue(); store.getConfigPort() }
        assertEquals(listOf(12081, 12082, 12083, 12084, 12085, 12080), ports)
    }

    @Test
    fun vlessKeyBecomesXrayConfigWithDefaults() {
        // The view model is built through the App's appComponent factory, the same route the app
        // takes.
        val viewModel = (app as App).appComponent.viewModelFactory.create(VpnMainViewModel::class.java)
        val outbound = JSONObject(viewModel.vlessToJson("vless://id-1@127.0.0.1:8443?pbk=KEY#Name"))
            .getJSONArray("outbounds").getJSONObject(0)
        val server = outbound.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0)
        assertEquals("127.0.0.1", server.getString("address"))
        assertEquals(8443, server.getInt("port"))
        assertEquals("id-1", server.getJSONArray("users").getJSONObject(0).getString("id"))
        fun stream(key: String) = JSONObject(viewModel.vlessToJson(key))
            .getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").toString()
        // With no security parameter, the stream becomes plain tcp with security "none", even
        // though pbk is given.
        assertEquals("""{"network":"tcp","security":"none"}""", stream("vless://id-1@127.0.0.1:8443?pbk=KEY#Name"))
        // Reality without sni uses the server address as serverName, and spiderX defaults to "/".
        // org.json writes the slash as \/.
        assertEquals(
            """{"network":"tcp","security":"reality","realitySettings":{"serverName":"127.0.0.1","publicKey":"KEY","spiderX":"\/"}}""",
            stream("vless://id-1@127.0.0.1:8443?pbk=KEY&security=reality")
        )
        // For tls, sni becomes serverName, and the URL-encoded path %2Fws is decoded to /ws under
        // wsSettings.
        assertEquals(
            """{"network":"ws","security":"tls","tlsSettings":{"serverName":"cdn.example"},"wsSettings":{"path":"\/ws"}}""",
            stream("vless://id-1@127.0.0.1:8443?pbk=KEY&security=tls&type=ws&path=%2Fws&sni=cdn.example")
        )

        // Each key lacks one required part: the uuid, the port or pbk. buildConfigFromVless must
        // throw IllegalStateException for each one, and the key itself serves as the assertion
        // message.
        listOf(
            "vless://127.0.0.1:8443?pbk=KEY", // no uuid
            "vless://id-1@127.0.0.1?pbk=KEY", // no port
            "vless://id-1@127.0.0.1:8443?sni=x", // no pbk
        ).forEach { key ->
            assertThrows(key, IllegalStateException::class.java) { viewModel.buildConfigFromVless(key) }
        }
    }

    @Test
    fun clickableTextStaysClickableWhenBold() {
        var clicked: String? = null
        val text = SpannableStringBuilder("Open the link")
            .addClickWithData("link", 9..13, Color.BLUE, needUnderline = false, needBold = true) { clicked = it }
        assertEquals(Typeface.BOLD, text.getSpans(0, text.length, StyleSpan::class.java).single().style)
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(View(app))
        assertEquals("link", clicked)
    }

    @Test
    fun resilientDnsFallsBackOnlyWhenThePrimaryFails() {
        // getByAddress with a name builds the address without any lookup, so the test needs no
        // network.
        val address = listOf(InetAddress.getByAddress("h", byteArrayOf(127, 0, 0, 1)))
        val primaryError = UnknownHostException("primary")
        fun dns(block: () -> List<InetAddress>) = object : Dns {
            override fun lookup(hostname: String) = block()
        }
        val failing = dns { throw primaryError }
        val empty = dns { emptyList() }

        // A primary that answers is used alone. The fallback here fails the test if it is ever
        // asked.
        assertSame(address, ResilientDns(dns { address }, dns { error("not asked") }).lookup("h"))
        assertSame(address, ResilientDns(failing, dns { address }).lookup("h"))
        // An empty answer from the primary counts as a failure, the same as a throw.
        assertSame(address, ResilientDns(empty, dns { address }).lookup("h"))

        // Without a fallback, the primary's own exception is rethrown unchanged.
        assertSame(primaryError, assertThrows(UnknownHostException::class.java) { ResilientDns(failing, null).lookup("h") })
        assertThrows(UnknownHostException::class.java) { ResilientDns(empty, null).lookup("h") }
        // When the fallback also returns an empty list, the thrown UnknownHostException carries
        // the primary's error as its single suppressed exception.
        val fromEmptyFallback = assertThrows(UnknownHostException::class.java) { ResilientDns(failing, empty).lookup("h") }
        assertSame(primaryError, fromEmptyFallback.suppressed.single())
        val ioError = IOException("io")
        // A plain IOException from the fallback reaches the caller as the cause of an
        // UnknownHostException.
        val wrapped = assertThrows(UnknownHostException::class.java) { ResilientDns(failing, dns { throw ioError }).lookup("h") }
        assertSame(ioError, wrapped.cause)
    }
}
