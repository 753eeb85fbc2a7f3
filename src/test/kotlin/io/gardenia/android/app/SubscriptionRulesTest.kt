/*
 * Checks the rules under the subscription screens: NodeParser on keys, HTML and Base64; the
 * repository's import and refresh over HTTP into Room; XrayConfigBuilder's JSON; and the rows of
 * ExpandableSubscriptionManager. A MockWebServer answers each request from the pages map by path,
 * so serve can change a subscription's content between an import and a refresh. Each test starts
 * from resetAppState. The repository and DAO are fetched through getters on every use.
 */
package io.gardenia.android.app

import io.gardenia.android.app.subscription.data.SubscriptionServiceLocator
import io.gardenia.android.app.subscription.data.local.AppDatabase
import io.gardenia.android.app.subscription.data.local.NodeEntity
import io.gardenia.android.app.subscription.data.local.SubscriptionEntity
import io.gardenia.android.app.subscription.domain.NodeParser
import io.gardenia.android.app.subscription.domain.NodeParser.SubscriptionInfo
import io.gardenia.android.app.subscription.domain.XrayConfigBuilder
import io.gardenia.android.app.subscription.ui.importscreen.ExpandableSubscriptionItem.LocationNode
import io.gardenia.android.app.subscription.ui.importscreen.ExpandableSubscriptionItem.SubscriptionHeader
import io.gardenia.android.app.subscription.ui.importscreen.ExpandableSubscriptionManager
import java.net.InetAddress
import java.util.Base64
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * String.toByteArray uses UTF-8, so non-ASCII titles become UTF-8 Base64.
 */
private fun b64(text: String): String = Base64.getEncoder().encodeToString(text.toByteArray())

/**
 * The rules the subscription screens rest on: parsing, storing, config building and list rows.
 */
@RunWith(RobolectricTestRunner::class)
class SubscriptionRulesTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val parser = NodeParser()
    private val server = MockWebServer()
    // One response per request path, such as "/s"; every request to a path gets the same response
    // until serve replaces it.
    private val pages = mutableMapOf<String, MockResponse>()
    private val repository get() = SubscriptionServiceLocator.provideRepository(app)
    private val dao get() = AppDatabase.getInstance(app).subscriptionDao()

    @Before
    fun setUp() {
        resetAppState()
        server.dispatcher = object : Dispatcher() {
            // getValue throws for a path that was never served.
            override fun dispatch(request: RecordedRequest) = pages.getValue(request.path!!)
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
    }

    @After
    fun tearDown() = server.shutdown()

    // Registers the body and headers under "/path" and returns the full URL to import.
    private fun serve(path: String, body: String, vararg headers: Pair<String, String>): String {
        pages["/$path"] = MockResponse().setBody(body).apply { headers.forEach { addHeader(it.first, it.second) } }
        return "http://127.0.0.1:${server.port}/$path"
    }

    // One key per line: keys(1001 to "A", 1002 to "B") gives two keys, on ports 1001 and 1002.
    private fun keys(vararg nodes: Pair<Int, String>) = nodes.joinToString("\n") { vlessKey(it.first, it.second) }

    private fun names(text: String) = parser.parse(text).nodes.map { it.name }

    @Test
    fun parserReadsADirectKeyHtmlAndBase64() {
        // A single key gets the fixed title. Its name is percent-decoded, "Node%201" giving "Node
        // 1", and the other fields come from the key's user, host, port and query.
        val direct = parser.parse(vlessKey(1001, "Node%201"))
        assertEquals("Direct VLESS", direct.title)
        assertEquals(
            listOf(NodeParser.ParsedNode(vlessKey(1001, "Node%201"), "Node 1", "127.0.0.1", 1001, "11111111-2222-3333-4444-000000001001",
                null, "example.com", "chrome", "PUBLICKEY123", "ab12", "tcp", "reality")),
            direct.nodes
        )

        // Keys are found in an input value, in a link href written with &amp; entities, and in a
        // data attribute; the page title comes from <title>.
        val html = parser.parse(
            "<html><head><title>My page</title></head><body><input value=\"${vlessKey(1001, "A")}\">" +
                "<a href=\"${vlessKey(1002, "B").replace("&", "&amp;")}\">link</a><div data-key=\"${vlessKey(1003, "C")}\"></div></body></html>"
        )
        assertEquals("My page", html.title)
        assertEquals(listOf("A", "B", "C"), html.nodes.map { it.name })

        val list = keys(1001 to "A", 1002 to "B")
        assertEquals(listOf("A", "B"), names(Base64.getEncoder().encodeToString(list.toByteArray())))
        // Standard Base64 and URL-safe Base64 without padding decode to the same list.
        assertEquals(listOf("A", "B"), names(Base64.getUrlEncoder().withoutPadding().encodeToString(list.toByteArray())))
    }

    @Test
    fun parserKeepsOneNodePerServerAndSkipsBadLinks() {
        // The key without pbk and the one without a port are dropped. "same-server" repeats the
        // port and user of "first" and is dropped, while "other-user" differs only in its uuid and
        // is kept.
        val text = listOf(
            vlessKey(1002, "no-pbk").replace("pbk=PUBLICKEY123&", ""),
            vlessKey(1001, "first"),
            vlessKey(1001, "same-server"),
            vlessKey(1001, "other-user", uuid = "99999999-2222-3333-4444-000000001001"),
            "vless://11111111-2222-3333-4444-000000001003@127.0.0.1?pbk=K#no-port",
            vlessKey(1004, "last")
        ).joinToString("\n")
        assertEquals(listOf("first", "other-user", "last"), names(text))
    }

    @Test
    fun parserReadsSubscriptionInfoFromHtml() {
        val key = "<input value=\"${vlessKey(1001, "A")}\">"
        // Status is read from a span or from plain text; limit, usage and date are kept as
        // written, and fields missing from the page are null.
        assertEquals(
            SubscriptionInfo("active", "50 GB", "12.5 GB", "2030-01-02 03:04:05"),
            parser.parse(
                "<p>Status: <span class=\"status\">active</span></p><p>Data Limit: 50 GB</p>" +
                    "<p>Data Used: 12.5 GB</p><p>Expiration Date: 2030-01-02 03:04:05</p>$key"
            ).subscriptionInfo
        )
        assertEquals(
            SubscriptionInfo("expired", null, null, "02.01.2030"),
            parser.parse("<p>Status: expired</p><p>Expiration Date: 02.01.2030</p>$key").subscriptionInfo
        )
    }

    @Test
    fun repositoryReadsSubscriptionHeaders() = runBlocking {
        val list = keys(1001 to "A", 1002 to "B")
        // Imports the URL and reads back the stored subscription row.
        fun stored(url: String) = runBlocking { dao.getWithNodesById(repository.importSubscription(url).subscriptionId)!!.subscription }

        // Upload plus download is 536870912 × 2 = 1073741824 bytes, shown as "1.00 GB"; the total
        // 5368709120 is 5 × 1073741824, shown as "5.0 GB". The title header's base64: prefix is
        // decoded.
        val full = stored(serve("full", list, "Subscription-Userinfo" to "upload=536870912; download=536870912; total=5368709120; expire=4102488000",
            "profile-title" to "base64:" + b64("Про")))
        assertEquals(listOf("Про", "active", "1.00 GB", "5.0 GB"), listOf(full.title, full.status, full.dataUsed, full.dataLimit))
        // expire 4102488000 is noon UTC on 2100-01-01, so the local date holds in any zone within
        // twelve hours of UTC; only the time part varies.
        assertTrue(full.expirationDate!!.startsWith("2100-01-01 "))

        // A total of 0 shows as unlimited, and a missing expire leaves the date null; this title
        // has no prefix and is still decoded.
        val unlimited = stored(serve("unlimited", list, "Subscription-Userinfo" to "upload=0; download=0; total=0", "profile-title" to b64("Без")))
        assertEquals(listOf("Без", "active", "0.00 GB", "∞ GB", null),
            listOf(unlimited.title, unlimited.status, unlimited.dataUsed, unlimited.dataLimit, unlimited.expirationDate))

        // A header that does not parse leaves status and traffic null, and with no title header
        // the title falls back to "Subscription".
        val broken = stored(serve("broken", list, "Subscription-Userinfo" to "upload=1; junk"))
        assertEquals(listOf("Subscription", null, null, null), listOf(broken.title, broken.status, broken.dataUsed, broken.dataLimit))
    }

    @Test
    fun refreshKeepsTheActiveNodeByServerAndUser() = runBlocking {
        val url = serve("s", keys(1001 to "A", 1002 to "B", 1003 to "C"))
        val id = repository.importSubscription(url).subscriptionId
        val before = dao.getWithNodesById(id)!!.nodes.first { it.name == "B" }
        repository.setActiveNode(id, before.id)

        // The refresh matches the active node by server and user: "B renamed" keeps port 1002 and
        // stays active, though under a new row id.
        serve("s", keys(1003 to "C", 1002 to "B renamed", 1004 to "D"))
        repository.refreshSubscription(id)
        val after = dao.getWithNodesById(id)!!
        val active = after.nodes.single { it.id == after.subscription.activeNodeId }
        assertEquals(1002, active.port)
        assertFalse(active.id == before.id)

        // With 1002 gone, the mark moves to port 1003, which is first in the new list.
        serve("s", keys(1003 to "C", 1004 to "D"))
        repository.refreshSubscription(id)
        val gone = dao.getWithNodesById(id)!!
        assertEquals(1003, gone.nodes.single { it.id == gone.subscription.activeNodeId }.port)
    }

    @Test
    fun pageWithoutLinksWritesNothing() = runBlocking {
        val empty = "<html><body><p>Нет ключей</p></body></html>"
        // A page with no keys fails the import with IllegalStateException and stores nothing.
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.importSubscription(serve("none", empty)) } }
        assertTrue(dao.getAllWithNodes().isEmpty())

        val id = repository.importSubscription(serve("s", keys(1001 to "A", 1002 to "B"))).subscriptionId
        val stored = dao.getWithNodesById(id)
        serve("s", empty)
        // A refresh that finds no keys fails the same way and leaves the stored subscription and
        // nodes equal to before.
        assertThrows(IllegalStateException::class.java) { runBlocking { repository.refreshSubscription(id) } }
        assertEquals(stored, dao.getWithNodesById(id))
    }

    private fun node(id: Long, subscriptionId: Long, uri: String = vlessKey(1000 + id.toInt()), sni: String? = null,
                     type: String? = null, security: String? = null) =
        NodeEntity(id, subscriptionId, "N$id", uri, "127.0.0.1", 1000 + id.toInt(), "user-$id", null, sni, null, "KEY", null, type, security)

    @Test
    fun configBuilderFillsDefaults() {
        // A blank sni and an empty security count as missing. The defaults are tcp with reality,
        // the host as serverName, and spiderX "/". The \/ in the expected text is how
        // JSONObject.toString writes a slash.
        val defaults = JSONObject(XrayConfigBuilder().build(node(1, 1, sni = " ", security = "")))
        assertEquals("""{"port":1080,"listen":"127.0.0.1","protocol":"socks","settings":{"udp":true}}""",
            defaults.getJSONArray("inbounds").getJSONObject(0).toString())
        val outbound = defaults.getJSONArray("outbounds").getJSONObject(0)
        assertEquals("""{"vnext":[{"address":"127.0.0.1","port":1001,"users":[{"id":"user-1","encryption":"none"}]}]}""",
            outbound.getJSONObject("settings").toString())
        assertEquals(
            """{"network":"tcp","security":"reality","realitySettings":{"serverName":"127.0.0.1","publicKey":"KEY","spiderX":"\/"}}""",
            outbound.getJSONObject("streamSettings").toString()
        )

        // Given values are used as they are: ws with tls, the sni as serverName, and the path
        // taken from the key's query, percent-decoded.
        val given = JSONObject(XrayConfigBuilder().build(node(2, 1, "vless://u@127.0.0.1:1002?pbk=KEY&path=%2Fws", "cdn.example", "ws", "tls")))
        assertEquals(
            """{"network":"ws","security":"tls","tlsSettings":{"serverName":"cdn.example"},"wsSettings":{"path":"\/ws"}}""",
            given.getJSONArray("outbounds").getJSONObject(0).getJSONObject("streamSettings").toString()
        )
    }

    @Test
    fun managerListsExpandedNodesUnderTheirHeader() {
        val manager = ExpandableSubscriptionManager(XrayConfigBuilder())
        fun sub(id: Long) = SubscriptionEntity(id, "S$id", "u$id", 0, null)
        val input = listOf(sub(1) to listOf(node(11, 1), node(12, 1), node(13, 1)), sub(2) to listOf(node(21, 2), node(22, 2)))
        // The arguments after the input are ping by node id, ids being measured and ids already
        // attempted. A header row string shows id, count and expanded flag; a node row shows id,
        // selected, ping, measuring and attempted.
        fun rows() = manager.buildExpandableItems(input, mapOf(11L to 30L), setOf(12L), setOf(11L, 13L)).map {
            when (it) {
                is SubscriptionHeader -> "S${it.subscriptionId} ${it.nodeCount} ${it.isExpanded}"
                is LocationNode -> "N${it.nodeId} ${it.isSelected} ${it.pingMs} ${it.isPingMeasuring} ${it.hasPingAttempted}"
                else -> "$it"
            }
        }

        // true means subscription 1 is now expanded.
        assertTrue(manager.toggleSubscription(1))
        manager.selectNode(12)
        // Only the expanded subscription lists its nodes: N12 is selected and measuring, N11 has
        // its 30 ms ping, and the collapsed S2 still reports its count.
        assertEquals(
            listOf("S1 3 true", "N11 false 30 false true", "N12 true null true false", "N13 false null false true", "S2 2 false"),
            rows()
        )
        val built = manager.buildExpandableItems(input).filterIsInstance<LocationNode>().first()
        // Each node row carries the JSON that XrayConfigBuilder makes for that node.
        assertEquals(XrayConfigBuilder().build(node(11, 1)), built.configJson)

        // A second toggle collapses the subscription and returns false, and its nodes leave the
        // list.
        assertFalse(manager.toggleSubscription(1))
        assertEquals(listOf("S1 3 false", "S2 2 false"), rows())
    }
}
