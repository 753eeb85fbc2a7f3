/*
 * Robolectric tests of AppVpnTunnelService through its binder, of the boot receiver that restarts
 * it, and of Room's migration from schema version one. The service tests get the binder from
 * keepTunnelServiceStarted. They read results from VpnDataStore and from the status broadcasts the
 * application sent. resetAppState before each test and closeScreens after it keep DataStore
 * contents, bindings and started screens from leaking between tests. The tunnel runs on the stub
 * XrayEngine, so starting one only checks the JSON config.
 */
package io.gardenia.android.core

import android.content.Context
import android.content.Intent
import androidx.room.Room
import com.google.gson.Gson
import io.gardenia.android.app.closeScreens
import io.gardenia.android.app.keepTunnelServiceStarted
import io.gardenia.android.app.resetAppState
import io.gardenia.android.app.subscription.data.local.AppDatabase
import io.gardenia.android.app.vlessKey
import io.gardenia.android.app.waitUntil
import io.gardenia.android.core.utils.VpnDataStore
import io.gardenia.android.core.vpn.AppVpnTunnelService
import io.gardenia.android.core.vpn.AppVpnTunnelService.TunnelStatus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.outline.IVpnTunnelService
import org.outline.TunnelConfig
import org.outline.shadowsocks.XrayConfig
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The VPN service, the boot receiver and the database migration. */
@RunWith(RobolectricTestRunner::class)
class VpnServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val store get() = VpnDataStore(app, Gson())

    @Before
    fun setUp() = resetAppState()

    @After
    fun tearDown() = closeScreens()

    private fun tunnel(id: String, config: String) = TunnelConfig().apply {
        this.id = id
        xrayConfig = XrayConfig().apply { this.config = config }
    }

    /**
     * This is the smallest config the engine accepts: a vless outbound whose first vnext server
     * has an address and a port above zero.
     */
    private fun xrayJson(port: Int) =
        """{"outbounds":[{"protocol":"vless","settings":{"vnext":[{"address":"127.0.0.1","port":$port}]}}]}"""

    /**
     * Only broadcasts with the status action and the app's package as category are counted. Their
     * STATUS_EXTRA values, in sending order, form the status history.
     */
    private fun broadcastStatuses() = shadowOf(app).broadcastIntents
        .filter { it.action == "io.gardenia.android.app.onStatusChange" && it.hasCategory(app.packageName) }
        .map { it.getStringExtra(AppVpnTunnelService.STATUS_EXTRA) }

    private fun status() = runBlocking { store.getTunnelStatus() }

    @Test
    fun serviceRunsOneTunnelAndReportsEachChange() {
        val service = keepTunnelServiceStarted()
        assertTrue(service.startTunnel(tunnel("a", xrayJson(443))))
        assertTrue(service.isTunnelActive("a"))
        assertEquals(TunnelStatus.CONNECTED, status())
        // Starting a tunnel saves it as the last active one, which is the record that load reads
        // and that boot restores.
        assertEquals("a", runBlocking { store.load() }!!.getString("id"))

        // An id that does not match the running tunnel stops nothing.
        service.stopTunnel("b")
        assertTrue("another tunnel's id leaves it running", service.isTunnelActive("a"))
        // An empty id stops whichever tunnel runs and clears the saved tunnel, so boot will not
        // restore it.
        service.stopTunnel("")
        assertFalse(service.isTunnelActive("a"))
        assertEquals(TunnelStatus.DISCONNECTED, status())
        assertNull(runBlocking { store.load() })

        // The engine refuses both text that is not JSON and a config with only a freedom outbound.
        // startTunnel returns false, nothing runs, and each refusal is stored and broadcast as
        // CONNECTION_FAILURE.
        assertFalse(service.startTunnel(tunnel("c", "not json")))
        assertFalse(service.startTunnel(tunnel("c", """{"outbounds":[{"protocol":"freedom"}]}""")))
        assertFalse(service.isTunnelActive("c"))
        assertEquals(TunnelStatus.CONNECTION_FAILURE, status())
        // Four status changes must give exactly four broadcasts, one each, in order.
        assertEquals(listOf("CONNECTED", "DISCONNECTED", "CONNECTION_FAILURE", "CONNECTION_FAILURE"), broadcastStatuses())
    }

    @Test
    fun bootBringsTheSavedTunnelBack() {
        keepTunnelServiceStarted().startTunnel(tunnel("saved", xrayJson(443)))
        // Unbinding destroys the service while the saved tunnel stays in the DataStore, as it
        // would after a shutdown.
        closeScreens() // the device goes down with the tunnel saved
        waitUntil("service gone") { shadowOf(app).boundServiceConnections.isEmpty() }

        // The boot receiver must answer ACTION_BOOT_COMPLETED by starting the service with
        // AUTOSTART_EXTRA set to true.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        var started: Intent? = null
        waitUntil("service started") {
            // nextStartedService takes the next intent from Robolectric's queue of started
            // services, so each poll looks at a new one.
            started = shadowOf(app).nextStartedService
            started?.getBooleanExtra(AppVpnTunnelService.AUTOSTART_EXTRA, false) == true
        }
        // Robolectric creates no service for a started intent, so the test builds one from that
        // intent and runs onStartCommand itself. The autostart path must then restore the saved
        // tunnel.
        val service = Robolectric.buildService(AppVpnTunnelService::class.java, started).create().startCommand(0, 1).get()
        assertTrue(IVpnTunnelService.Stub.asInterface(service.onBind(Intent())).isTunnelActive("saved"))
        assertEquals(TunnelStatus.CONNECTED, status())
    }

    @Test
    fun databaseOfVersionOneIsMigrated() {
        val name = "migration-test.db"
        // This block builds the version-one schema by hand with raw SQL, adds one subscription and
        // one node, and marks the file as version 1. Room must then run MIGRATION_1_2 when it
        // opens the file.
        app.openOrCreateDatabase(name, Context.MODE_PRIVATE, null).use { db ->
            db.execSQL("CREATE TABLE `subscriptions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `title` TEXT NOT NULL, `sourceUrl` TEXT NOT NULL, `lastUpdated` INTEGER NOT NULL, `activeNodeId` INTEGER)")
            db.execSQL("CREATE TABLE `nodes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `subscriptionId` INTEGER NOT NULL, `name` TEXT NOT NULL, `uri` TEXT NOT NULL, `host` TEXT NOT NULL, `port` INTEGER NOT NULL, `uuid` TEXT NOT NULL, `flow` TEXT, `sni` TEXT, `fp` TEXT, `pbk` TEXT NOT NULL, `sid` TEXT, `type` TEXT, `security` TEXT, FOREIGN KEY(`subscriptionId`) REFERENCES `subscriptions`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )")
            db.execSQL("CREATE INDEX `index_nodes_subscriptionId` ON `nodes` (`subscriptionId`)")
            db.execSQL("INSERT INTO subscriptions (title, sourceUrl, lastUpdated, activeNodeId) VALUES ('Old', 'http://127.0.0.1/sub', 1, NULL)")
            db.execSQL("INSERT INTO nodes (subscriptionId, name, uri, host, port, uuid, pbk) VALUES (1, 'n', '${vlessKey(443)}', '127.0.0.1', 443, 'u', 'k')")
            db.version = 1
        }
        val database = Room.databaseBuilder(app, AppDatabase::class.java, name)
            .addMigrations(AppDatabase.MIGRATION_1_2)
            .build()
        // Room opens and migrates the file on the first query. The query runs on Dispatchers.IO
        // because Room refuses main-thread queries unless they are explicitly allowed.
        val migrated = runBlocking(Dispatchers.IO) { database.subscriptionDao().getAllWithNodes() }.single()
        database.close()
        assertEquals("Old", migrated.subscription.title)
        // The version-one table had no status column, so the migrated old row must read null
        // there.
        assertNull(migrated.subscription.status)
        assertEquals(1, migrated.nodes.size)
    }
}
