/*
 * Robolectric tests that drive ImportActivity and LogsActivity through real clicks, with
 * subscriptions served by a MockWebServer on the loopback address. Each test starts from
 * resetAppState, registers pages with serve, and checks results in the screen's views,
 * VpnDataStore, UserPreferences and AppDatabase. The top-level helpers collect shown texts from
 * view trees, and the ImportActivity extensions paste, find rows and connect. Asynchronous work is
 * awaited with waitUntil on a visible condition.
 */
package io.gardenia.android.app

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import io.gardenia.android.app.subscription.data.SubscriptionServiceLocator
import io.gardenia.android.app.subscription.data.UserPreferences
import io.gardenia.android.app.subscription.data.local.AppDatabase
import io.gardenia.android.app.subscription.ui.importscreen.ExpandableSubscriptionAdapter
import io.gardenia.android.app.subscription.ui.importscreen.ExpandableSubscriptionItem.SubscriptionHeader
import io.gardenia.android.app.subscription.ui.importscreen.ImportActivity
import io.gardenia.android.app.subscription.ui.logs.LogsActivity
import io.gardenia.android.core.utils.VpnDataStore
import io.gardenia.android.core.vpn.AppVpnTunnelService.TunnelStatus
import java.net.InetAddress
import java.net.ServerSocket
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

/**
 * Encodes the UTF-8 bytes with the standard padded alphabet, so the Cyrillic title in the header
 * test survives the round trip.
 */
private fun b64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

/** The shown texts under a view, depth first. */
private fun View.texts(): List<String> = buildList {
    fun walk(v: View) {
        // Only shown TextViews count, so collapsed rows and hidden views drop out. Depth-first
        // order is what the exact list comparison in the header test relies on.
        if (v is TextView && v.isShown) add(v.text.toString())
        if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
    }
    walk(this@texts)
}

/**
 * Searches the whole window, so toolbar, banner and error texts count, not only list rows.
 */
private fun Activity.shows(text: String) = text in window.decorView.texts()

/**
 * The subscriptions screen from its start to its result, over a local subscription server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp") // every row of a test's list on screen
class ImportScreenTest {
    // Read again on every use because Robolectric gives each test a new application.
    private val app get() = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    // Stores builders rather than responses, so a later serve on the same path replaces the page
    // behind an already imported URL. The header and refresh tests rely on this.
    private val pages = mutableMapOf<String, () -> MockResponse>()

    @Before
    fun setUp() {
        resetAppState()
        ShadowVpnService.setPrepareResult(null) // VPN permission granted, unless a test takes it back
        server.dispatcher = object : Dispatcher() {
            // Unregistered paths answer 404, which the failed-import test uses as its HTTP error.
            override fun dispatch(request: RecordedRequest) =
                pages[request.path]?.invoke() ?: MockResponse().setResponseCode(404)
        }
        // Port 0 picks a free port; URLs are built from server.port only after start.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() {
        closeScreens()
        server.shutdown()
    }

    private fun serve(path: String, body: String, vararg headers: Pair<String, String>): String {
        // The headers are added to each response built for this path.
        pages["/$path"] = { MockResponse().setBody(body).apply { headers.forEach { addHeader(it.first, it.second) } } }
        return "http://127.0.0.1:${server.port}/$path"
    }

    // For example, list(1001, 1002) yields two lines whose nodes appear as rows N1001 and N1002.
    private fun list(vararg ports: Int) = ports.joinToString("\n") { vlessKey(it, "N$it") }

    /** A plain-list subscription titled [title], imported the way the screen imports it. */
    private fun subscribe(title: String, vararg ports: Int): Long = runBlocking {
        val url = serve(title, list(*ports), "profile-title" to b64(title))
        SubscriptionServiceLocator.provideRepository(app).importSubscription(url).subscriptionId
    }

    // A fresh VpnDataStore reads the same preferences file the tunnel service writes its status
    // to.
    private fun tunnel() = runBlocking { VpnDataStore(app, Gson()).getTunnelStatus() }

    private fun start() = startScreen(ImportActivity::class.java)

    private fun ImportActivity.paste(text: String?) {
        val clipboard = getSystemService(ClipboardManager::class.java)
        // A null text clears the clipboard, which is how the empty-clipboard case is reached.
        if (text == null) clipboard.clearPrimaryClip() else clipboard.setPrimaryClip(ClipData.newPlainText("key", text))
        findViewById<View>(R.id.buttonAddFromClipboard).performClick()
    }

    private val ImportActivity.rows: List<View>
        get() = findViewById<RecyclerView>(R.id.locationsRecyclerView).let { list -> (0 until list.childCount).map(list::getChildAt) }

    /** The list row that shows [text]; waits for it. */
    private fun ImportActivity.row(text: String): View {
        // Waiting first lets callers tap a row right after a click that changes the list.
        waitUntil("row $text") { rows.any { text in it.texts() } }
        return rows.first { text in it.texts() }
    }

    private val ImportActivity.connectButton get() = findViewById<TextView>(R.id.buttonConnect)

    private fun ImportActivity.connectTo(subscription: String, node: String) {
        row(subscription).performClick()
        row(node).performClick()
        connectButton.performClick()
        // This label is what the screen shows once connected, and the stored status must agree
        // with it.
        waitUntil("connected") { connectButton.text == "ОТКЛЮЧИТЬСЯ" }
        assertEquals(TunnelStatus.CONNECTED, tunnel())
    }

    @Test
    fun importFromClipboardAddsOrUpdatesHeaders() {
        // Upload plus download gives 1073741824 + 1073741824 = 2147483648 bytes, or 2 of the
        // 2^30-byte units, against a total of 10737418240, or 10 units. That is the usage text
        // asserted at the end.
        val userinfo = "Subscription-Userinfo" to "upload=1073741824; download=1073741824; total=10737418240; expire=4102488000"
        val title = "profile-title" to "base64:" + b64("Мой VPN")
        fun page(vararg ports: Int) = "<html><head><title>Page</title></head><body>" +
            ports.joinToString("") { "<input value=\"${vlessKey(it, "H$it")}\">" } + "</body></html>"
        val html = serve("html", page(1001, 1002), userinfo, title)
        val a = start().get()
        fun importShows(text: String, nodeCounts: List<Int>) {
            a.paste(text)
            // The import counts as done only when the header counts match, the progress bar is
            // gone and the paste button is enabled again.
            waitUntil("import of $text") {
                val headers = (a.findViewById<RecyclerView>(R.id.locationsRecyclerView).adapter as ExpandableSubscriptionAdapter)
                    .currentList.filterIsInstance<SubscriptionHeader>()
                headers.map { it.nodeCount } == nodeCounts &&
                    a.findViewById<View>(R.id.progressBar).visibility == View.GONE &&
                    a.findViewById<View>(R.id.buttonAddFromClipboard).isEnabled
            }
        }
        // The HTML page yields one header with the two keys found in its input values.
        importShows(html, listOf(2))
        importShows(serve("base64", b64(list(1003, 1004))), listOf(2, 2))
        importShows(serve("plain", list(1005, 1006)), listOf(2, 2, 2))
        // The expected counts put the newest import first, so the single pasted key heads the
        // list.
        importShows(vlessKey(1007, "Direct"), listOf(1, 2, 2, 2))
        assertTrue(a.row("Direct").isShown)
        serve("html", page(1001, 1002, 1008), userinfo, title)
        // Re-importing the same URL updates that header to three nodes and moves it to the top
        // instead of adding a fifth header.
        importShows(html, listOf(3, 1, 2, 2))
        // Row texts come depth first: title, usage, then expiry.
        assertEquals(listOf("Мой VPN", "2 Гб/10 Гб", "Истекает: 01.01.2100"), a.row("Мой VPN").texts())
    }

    @Test
    fun emptyClipboardToastsAndFailedImportShowsErrorAndBanner() {
        val a = start().get()
        a.paste(null)
        assertEquals("Буфер обмена пуст", ShadowToast.getTextOfLatestToast())
        // Whitespace-only text is refused like an empty clipboard, but with its own toast.
        a.paste("  ")
        assertEquals("Буфер обмена пуст или содержит пустую строку", ShadowToast.getTextOfLatestToast())

        a.paste("http://127.0.0.1:${server.port}/missing")
        // The failed import shows the error and the promo banner together.
        waitUntil("HTTP error") { a.shows("Ошибка импорта: Не удалось загрузить подписку: HTTP 404") && a.shows("Нет подписки?") }
        a.paste(serve("nolinks", "<html><body><p>Нет ключей</p></body></html>"))
        waitUntil("no links error") { a.shows("Ошибка импорта: Страница не содержит VLESS ссылок") && a.shows("Нет подписки?") }
    }

    @Test
    fun tapOnHeaderExpandsAndCollapsesItsNodes() {
        subscribe("S", 1001, 1002)
        val a = start().get()
        a.row("S").performClick()
        waitUntil("expanded") { a.shows("N1001") && a.shows("N1002") }
        a.row("S").performClick()
        waitUntil("collapsed") { !a.shows("N1001") && !a.shows("N1002") && a.shows("S") }
    }

    @Test
    fun tappedNodeIsSavedAndRestoredExpandedOnNextStart() {
        subscribe("S", 1001, 1002)
        val first = start()
        first.get().row("S").performClick()
        first.get().row("N1002").performClick()
        waitUntil("selected") { first.get().row("N1002").findViewById<View>(R.id.selectionIndicator).isShown }
        assertEquals("N1002", UserPreferences(app).getSelectedNode()?.nodeName)
        // Destroying the first screen before the next start means the restore below can only come
        // from storage.
        first.pause().stop().destroy()

        val next = start().get()
        // The N1002 row is found without tapping S, so the restored selection also reopens its
        // subscription.
        waitUntil("restored") { next.row("N1002").findViewById<View>(R.id.selectionIndicator).isShown }
        assertFalse(next.row("N1001").findViewById<View>(R.id.selectionIndicator).isShown)
    }

    @Test
    fun connectShowsBannerWithoutNodeAndAsksForPermission() {
        val a = start().get()
        // With no node selected, connect only brings up the banner.
        a.connectButton.performClick()
        waitUntil("promo banner") { a.shows("Нет подписки?") }

        subscribe("S", 1001, 1002)
        a.row("S").performClick()
        a.row("N1002").performClick()
        val permission = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result means the VPN permission is still missing, so connect must ask
        // for it instead of starting the tunnel.
        ShadowVpnService.setPrepareResult(permission)
        a.connectButton.performClick()
        waitUntil("permission screen") { shadowOf(a).peekNextStartedActivityForResult() != null }
        val asked = shadowOf(a).nextStartedActivityForResult
        assertEquals(permission, asked.intent)
        assertEquals(TunnelStatus.DISCONNECTED, tunnel())

        ShadowVpnService.setPrepareResult(null)
        // Granting the permission and delivering RESULT_OK lets the screen go on to connect with
        // the selected node.
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, null)
        waitUntil("connected") { a.connectButton.text == "ОТКЛЮЧИТЬСЯ" }
        assertEquals(TunnelStatus.CONNECTED, tunnel())
        assertEquals("N1002", runBlocking { VpnDataStore(app, Gson()).getCurrentConfig() }?.name)
    }

    @Test
    fun disconnectStopsTheTunnel() {
        val subscription = subscribe("S", 1001)
        val service = keepTunnelServiceStarted()
        val a = start().get()
        a.connectTo("S", "N1001")
        val tunnelId = runBlocking { VpnDataStore(app, Gson()).load() }!!.getString("id")
        // The tunnel id is built from the subscription id and the selected node's id.
        assertEquals("subscription-$subscription-node-${UserPreferences(app).getSelectedNode()!!.nodeId}", tunnelId)
        assertTrue(service.isTunnelActive(tunnelId))
        a.connectButton.performClick()
        waitUntil("disconnected") { a.connectButton.text == "ПОДКЛЮЧИТЬСЯ" && tunnel() == TunnelStatus.DISCONNECTED }
        assertFalse(service.isTunnelActive(tunnelId))
        // Waits until only one bound service connection is left.
        waitUntil("the screen's bindings released") { shadowOf(app).boundServiceConnections.size == 1 }
    }

    @Test
    fun refreshDownloadsAgainAndReportsTheLocationCount() {
        subscribe("S", 1001)
        val a = start().get()
        serve("S", list(1001, 1002, 1003), "profile-title" to b64("S"))
        a.row("S").findViewById<View>(R.id.buttonRefreshSubscription).performClick()
        waitUntil("refreshed") { a.shows("Подписка обновлена: 3 локаций") }
        // One request comes from the import in subscribe and one from the refresh.
        assertEquals(2, server.requestCount)
    }

    @Test
    fun deleteRemovesSubscriptionDisconnectsAndForgetsItsNode() {
        val gone = subscribe("S1", 1001)
        subscribe("S2", 1002)
        val a = start().get()
        a.connectTo("S1", "N1001")
        a.row("S1").findViewById<View>(R.id.buttonDeleteSubscription).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil("deleted") { !a.shows("S1") && a.shows("S2") && a.connectButton.text == "ПОДКЛЮЧИТЬСЯ" }
        assertEquals(TunnelStatus.DISCONNECTED, tunnel())
        // Deleting the connected subscription also forgets the selected node, and the database
        // drops the subscription with all its nodes.
        assertNull(UserPreferences(app).getSelectedNode())
        val db = AppDatabase.getInstance(app)
        runBlocking {
            assertEquals(listOf("S2"), db.subscriptionDao().getAllWithNodes().map { it.subscription.title })
            assertTrue(db.nodeDao().getBySubscriptionId(gone).isEmpty())
        }
    }

    @Test
    fun pingShowsConnectTimeOrNA() {
        ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { open ->
            val closed = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")).use { it.localPort }
            subscribe("S", open.localPort, closed)
            val a = start().get()
            a.row("S").performClick()
            // Waits for the expanded node rows before pinging.
            a.row("N$closed")
            a.row("S").findViewById<View>(R.id.buttonPingSubscription).performClick()
            waitUntil("ping results") {
                // The last text of a node row is its ping result: milliseconds for the open port,
                // N/A for the closed one.
                a.row("N${open.localPort}").texts().last().matches(Regex("\\d+мс")) && a.row("N$closed").texts().last() == "N/A"
            }
        }
    }

    @Test
    fun promoBannerOpensItsLinkOrToasts() {
        val a = start().get()
        a.connectButton.performClick()
        a.row("Нет подписки?").findViewById<View>(R.id.promoButton).performClick()
        val opened = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://t.me/example_promo_helper?start=android"), opened.data)

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, which sends the screen down its toast path.
        shadowOf(app).checkActivities(true)
        a.row("Нет подписки?").findViewById<View>(R.id.promoButton).performClick()
        assertEquals("Не удалось открыть Telegram", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logsButtonShowsTheLoggersEntries() {
        // Logged before the screen opens, so the logs screen must show entries that already exist.
        SubscriptionServiceLocator.provideLogger().logError("Сбой загрузки", IllegalStateException("нет сети"))
        val a = start().get()
        a.findViewById<View>(R.id.buttonLogs).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(LogsActivity::class.java.name, started.component?.className)
        val logs = startScreen(LogsActivity::class.java, started).get()
        waitUntil("log entry") {
            // The details line is the exception's toString, its class name followed by its
            // message.
            logs.window.decorView.texts().containsAll(listOf("ERROR", "Сбой загрузки", "java.lang.IllegalStateException: нет сети"))
        }
    }
}
