package io.gardenia.android.app.subscription.domain

import android.net.Uri
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import io.gardenia.android.app.subscription.data.local.NodeEntity

class XrayConfigBuilder(private val gson: Gson = Gson()) {

    fun build(node: NodeEntity): String {
        // getQueryParameter returns the decoded value, or null when the key is absent.
        val uri = Uri.parse(node.uri)
        val rawPath = uri.getQueryParameter("path").orEmpty()
        // A missing or blank "path" query parameter becomes "/". It is the transport path of ws,
        // httpupgrade and xhttp nodes; spiderX comes from "spx", or is "/" without it.
        val path = rawPath.takeIf { it.isNotBlank() } ?: "/"
        val spiderX = uri.getQueryParameter("spx")?.takeIf { it.isNotBlank() } ?: "/"
        // All three transport fields share this one instance, but at most one is non-null because
        // netType has a single value. For example, type "ws" with path "/ws" yields only
        // wsSettings {"path":"/ws"}.
        val transport = TransportSettings(path)

        // A null or blank type becomes "tcp". Like any value other than ws, httpupgrade or xhttp,
        // "tcp" matches no takeIf below, so no transport block is written.
        val netType = node.type?.takeIf { it.isNotBlank() } ?: "tcp"
        // A null or blank security value defaults to "reality". realitySettings are written for
        // "reality" and tlsSettings for "tls"; any other value gets neither.
        val secType = node.security?.takeIf { it.isNotBlank() } ?: "reality"
        // The fallback to host applies to both the reality and the tls blocks, which share this
        // serverName.
        val serverName = node.sni?.takeIf { it.isNotBlank() } ?: node.host

        val root = RootCfg(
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
                                address = node.host,
                                port = node.port,
                                users = listOf(
                                    User(
                                        id = node.uuid,
                                        encryption = "none",
                                        flow = node.flow
                                    )
                                )
                            )
                        )
                    ),
                    streamSettings = StreamSettings(
                        network = netType,
                        security = secType,
                        realitySettings = RealitySettings(
                            serverName = serverName,
                            publicKey = node.pbk,
                            shortId = node.sid,
                            spiderX = spiderX,
                            fingerprint = node.fp
                        ).takeIf { secType == "reality" },
                        tlsSettings = TlsSettings(serverName, node.fp).takeIf { secType == "tls" },
                        wsSettings = transport.takeIf { netType == "ws" },
                        httpupgradeSettings = transport.takeIf { netType == "httpupgrade" },
                        xhttpSettings = transport.takeIf { netType == "xhttp" }
                    )
                )
            )
        )
        // Without a naming policy, the JSON keys are the Kotlin property names. Nulls, such as an
        // absent flow or fingerprint, are omitted unless the injected Gson serializes nulls.
        return gson.toJson(root)
    }

    private data class RootCfg(val inbounds: List<Inbound>, val outbounds: List<Outbound>)
    private data class Inbound(val port: Int, val listen: String, val protocol: String, val settings: InSettings)
    private data class InSettings(val udp: Boolean)
    private data class Outbound(val protocol: String, val settings: OutSettings, val streamSettings: StreamSettings)
    private data class OutSettings(val vnext: List<VNext>)
    private data class VNext(val address: String, val port: Int, val users: List<User>)
    private data class User(val id: String, val encryption: String, val flow: String?)
    private data class StreamSettings(
        val network: String,
        val security: String,
        val realitySettings: RealitySettings?,
        val tlsSettings: TlsSettings?,
        val wsSettings: TransportSettings?,
        val httpupgradeSettings: TransportSettings?,
        val xhttpSettings: TransportSettings?
    )
    /**
     * Receives serverName and node.fp positionally from build.
     */
    private data class TlsSettings(val serverName: String, val fingerprint: String?)
    private data class TransportSettings(val path: String)
    private data class RealitySettings(
        @SerializedName("serverName") val serverName: String,
        @SerializedName("publicKey") val publicKey: String,
        @SerializedName("shortId") val shortId: String?,
        @SerializedName("spiderX") val spiderX: String,
        @SerializedName("fingerprint") val fingerprint: String?
    )
}
