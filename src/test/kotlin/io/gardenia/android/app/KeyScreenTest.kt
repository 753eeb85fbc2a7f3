/*
 * Drives MainVpnActivity under Robolectric through typed keys, intent commands, VPN consent, pause
 * and resume, and a dropped service binding. It checks both the buttons and what VpnDataStore
 * holds afterwards. Every test starts from resetAppState and ends with closeScreens. The launch
 * helper waits for the service binding before a test touches the screen. Connect and disconnect
 * clicks go through helpers that first advance the main looper clock, because the buttons ignore
 * repeated clicks. Results are read back through a VpnDataStore on the same application: current
 * config, saved configs, tunnel status and the saved tunnel record.
 */
package io.gardenia.android.app

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.google.gson.Gson
import io.gardenia.android.app.subscription.data.local.NodeEntity
import io.gardenia.android.app.subscription.domain.XrayConfigBuilder
import io.gardenia.android.app.subscription.ui.main.vpn.SubscriptionVpnConnector
import io.gardenia.android.core.utils.VpnDataStore
import io.gardenia.android.core.vpn.AppVpnTunnelService
import io.gardenia.android.core.vpn.AppVpnTunnelService.TunnelStatus
import java.time.Duration
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.outline.TunnelConfig
import org.outline.shadowsocks.XrayConfig
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/** The key screen, MainVpnActivity hosting VpnMainFragment. */
@RunWith(RobolectricTestRunner::class)
class KeyScreenTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Builds a new VpnDataStore on every access; the tests only read through it, blocking with
     * runBlocking.
     */
    private val store get() = VpnDataStore(app, Gson())

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = closeScreens()

    /**
     * Starts the key screen, with an optional intent carrying a command, and returns only once
     * isServiceConnected is true, so clicks never race the binding.
     */
    private fun launch(intent: Intent? = null): ActivityController<MainVpnActivity> {
        val controller = startScreen(MainVpnActivity::class.java, intent)
        waitUntil("service bound") { controller.get().isServiceConnected() }
        return controller
    }

    private fun Activity.view(id: Int): View = findViewById(id)

    /**
     * Types into the key field and clicks connect; idleFor moves the paused main looper's clock,
     * so the two-second wait costs no real time.
     */
    private fun Activity.typeKeyAndConnect(key: String) {
        findViewById<EditText>(R.id.et_key_input).setText(key)
        // the button ignores clicks within a second of the last one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view(R.id.b_connect).performClick()
    }

    /**
     * Leaves the screen connected with the port-443 key, the state the disconnect and
     * dropped-service tests start from.
     */
    private fun connectedWithKey(): MainVpnActivity {
        val activity = launch().get()
        activity.typeKeyAndConnect(vlessKey(443))
        waitUntil("connected") { activity.view(R.id.b_disconnect).isShown }
        return activity
    }

    /**
     * Same clock advance as typeKeyAndConnect, so a click right after connecting is not ignored by
     * the click guard.
     */
    private fun Activity.clickDisconnect() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        view(R.id.b_disconnect).performClick()
    }

    private fun status() = runBlocking { store.getTunnelStatus() }
    /**
     * Reads the saved tunnel record's TUNNEL_ID_KEY entry; null when no record is saved, which the
     * disconnect test relies on.
     */
    private fun savedTunnelId() = runBlocking { store.load() }?.getString(TUNNEL_ID_KEY)

    /**
     * An xray TunnelConfig with the given id and raw config text, the form
     * MainVpnActivity.startConnect takes.
     */
    private fun tunnel(id: String, config: String) = TunnelConfig().apply {
        this.id = id
        tunnelType = "xray"
        xrayConfig = XrayConfig().apply { this.config = config }
    }

    @Test
    fun connectWithTypedKey() {
        val activity = launch().get()
        // A key of spaces only counts as empty: no loader appears, so nothing was started.
        activity.typeKeyAndConnect("   ")
        assertFalse("a blank key shows no loader", activity.view(R.id.loader).isShown)

        // Without its pbk parameter the key is refused; the screen shows the failure toast and
        // returns to its idle buttons.
        activity.typeKeyAndConnect(vlessKey(443, "NoPbk").replace("pbk=PUBLICKEY123&", ""))
        waitUntil("refused") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ошибка подключения", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.view(R.id.loader).isShown)
        assertTrue(activity.view(R.id.b_connect).isShown)

        activity.typeKeyAndConnect(vlessKey(443, "Key"))
        waitUntil("connected") { activity.view(R.id.b_disconnect).isShown }
        assertFalse(activity.view(R.id.loader).isShown)
        assertFalse(activity.view(R.id.b_connect).isShown)
        val current = runBlocking { store.getCurrentConfig() }!!
        assertTrue(current.xrayConfig.config.contains("\"protocol\":\"vless\""))
        // single() also proves the refused key stored no config: only the working key's config is
        // saved, under the current config's id.
        assertEquals(current.id, runBlocking { store.getConfigs() }!!.single().id)
        assertEquals(TunnelStatus.CONNECTED, status())
        assertEquals(current.id, savedTunnelId())
    }

    @Test
    fun refusedConfigShowsFailureAndConnect() {
        // startConnect starts the activity through the application, so the started intent is taken
        // from the shadow and handed to launch. The empty outbounds list makes the tunnel fail.
        MainVpnActivity.startConnect(app, tunnel("sub-3", "{\"outbounds\":[]}"), 3L)
        val activity = launch(shadowOf(app).nextStartedActivity).get()
        waitUntil("failure") { status() == TunnelStatus.CONNECTION_FAILURE && ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Ошибка подключения", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.view(R.id.b_connect).isShown)
        assertFalse(activity.view(R.id.b_disconnect).isShown)
    }

    @Test
    fun disconnectStopsTheSavedTunnel() {
        val activity = connectedWithKey()

        activity.clickDisconnect()
        waitUntil("disconnected") { activity.view(R.id.b_connect).isShown }
        assertEquals(TunnelStatus.DISCONNECTED, status())
        assertNull(savedTunnelId())
    }

    @Test
    fun vpnPermissionIsAskedAndItsAnswerFollowed() {
        // A non-null prepare result makes VpnService.prepare ask for consent, so each connect
        // below opens the consent screen first.
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val activity = launch().get()
        activity.typeKeyAndConnect(vlessKey(443))
        var request = waitForPermissionRequest(activity)
        // Cancelling consent must hide the loader and offer connect again; the second attempt is
        // granted and connects.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null)
        waitUntil("denied") { !activity.view(R.id.loader).isShown }
        assertTrue(activity.view(R.id.b_connect).isShown)

        activity.typeKeyAndConnect(vlessKey(443))
        request = waitForPermissionRequest(activity)
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, null)
        waitUntil("granted") { activity.view(R.id.b_disconnect).isShown }
        assertEquals(TunnelStatus.CONNECTED, status())
    }

    /**
     * Polls for the activity's next start-for-result, which also removes it from the shadow's
     * queue, so each call consumes one request. Its action must match the consent intent set on
     * ShadowVpnService.
     */
    private fun waitForPermissionRequest(activity: Activity): Intent {
        var request: Intent? = null
        waitUntil("permission request") {
            request = shadowOf(activity).nextStartedActivityForResult?.intent
            request != null
        }
        assertEquals("android.net.vpn.PREPARE", request!!.action)
        return request!!
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun resumeChecksTheLastTunnel() {
        // another screen connects: its config becomes the current one, and the started service stays
        keepTunnelServiceStarted()
        // The connector connects without this screen, on the main dispatcher; the coroutine
        // finishing marks the connect as done.
        val connector = SubscriptionVpnConnector(app)
        val connect = GlobalScope.launch(Dispatchers.Main) {
            connector.connect(1L, 1L, "Node", "127.0.0.1", vlessJson())
        }
        waitUntil("connected elsewhere") { connect.isCompleted }

        val controller = launch()
        val activity = controller.get()
        // The screen took no part in connecting, so showing disconnect proves it reads the current
        // tunnel state when it starts.
        waitUntil("shown as connected") { activity.view(R.id.b_disconnect).isShown }

        // The disconnect happens while the screen is paused, so the switch back to connect after
        // resume shows the state is checked again then.
        controller.pause()
        val disconnect = GlobalScope.launch(Dispatchers.Main) { connector.disconnect(null) }
        waitUntil("stopped elsewhere") { disconnect.isCompleted }
        controller.resume()
        waitUntil("shown as disconnected") { activity.view(R.id.b_connect).isShown }
    }

    private fun vlessJson() = XrayConfigBuilder().build(
        NodeEntity(
            subscriptionId = 1, name = "Node", uri = vlessKey(443), host = "127.0.0.1", port = 443,
            uuid = "u", flow = null, sni = null, fp = null, pbk = "k", sid = null, type = null, security = null
        )
    )

    @Test
    fun intentCommandsConnectAndDisconnect() {
        // After connecting, this id must be the current config and appear exactly once among the
        // saved configs.
        val config = tunnel("subscription-7-node-1", vlessJson())
        MainVpnActivity.startConnect(app, config, 7L)
        val controller = launch(shadowOf(app).nextStartedActivity)
        val activity = controller.get()
        waitUntil("connected") { activity.view(R.id.b_disconnect).isShown }
        assertEquals("subscription-7-node-1", runBlocking { store.getCurrentConfig() }!!.id)
        assertNotNull(runBlocking { store.getConfigs() }!!.single { it.id == "subscription-7-node-1" })

        MainVpnActivity.startDisconnect(app, 7L)
        // newIntent hands the disconnect command to the screen already running and bound.
        controller.newIntent(shadowOf(app).nextStartedActivity)
        waitUntil("disconnected") { activity.view(R.id.b_connect).isShown }
        assertEquals(TunnelStatus.DISCONNECTED, status())

        // the disconnect command delivered to a new screen, before it is bound
        MainVpnActivity.startConnect(app, config, 7L)
        controller.newIntent(shadowOf(app).nextStartedActivity)
        waitUntil("connected again") { status() == TunnelStatus.CONNECTED }
        MainVpnActivity.startDisconnect(app, 7L)
        // launch waits for the binding only after the intent is already in the new screen, so
        // DISCONNECTED shows the command is held until the service connects.
        launch(shadowOf(app).nextStartedActivity)
        waitUntil("disconnected by the new screen") { status() == TunnelStatus.DISCONNECTED }
    }

    @Test
    fun backIsSwallowedWhileTheLoaderShows() {
        ShadowVpnService.setPrepareResult(Intent("android.net.vpn.PREPARE"))
        val activity = launch().get()
        activity.typeKeyAndConnect(vlessKey(443))
        assertTrue(activity.view(R.id.loader).isShown)

        // Back during loading must neither finish the activity nor hide the loader, since consent
        // is still pending.
        activity.onBackPressedDispatcher.onBackPressed()
        assertFalse(activity.isFinishing)
        assertTrue(activity.view(R.id.loader).isShown)
    }

    @Test
    fun droppedServiceIsRebornWithTheSavedTunnel() {
        val activity = connectedWithKey()
        val savedId = savedTunnelId()

        // the system kills the service: its tunnel dies, and the activity's connection drops
        val connections = shadowOf(app).boundServiceConnections.toList()
        // The list is copied first so the loops do not walk a list that unbinding changes.
        // onServiceDisconnected is called by hand because unbinding does not call it.
        connections.forEach { app.unbindService(it) }
        connections.forEach { it.onServiceDisconnected(ComponentName(app, AppVpnTunnelService::class.java)) }
        // Runs the main looper so the screen reacts to the lost connection before the wait starts.
        shadowOf(Looper.getMainLooper()).idle()

        // The screen must bind again and bring the tunnel back with the same saved id, not a new
        // one.
        waitUntil("tunnel restored") { activity.isServiceConnected() && activity.view(R.id.b_disconnect).isShown }
        assertEquals(TunnelStatus.CONNECTED, status())
        assertEquals(savedId, savedTunnelId())
    }
}
