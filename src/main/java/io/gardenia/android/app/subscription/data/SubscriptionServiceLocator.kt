/*
 * Process-wide service locator for the subscription feature. It lazily builds one shared
 * OkHttpClient, whose DNS tries the system resolver and then DNS-over-HTTPS, and one shared
 * SubscriptionLogger. provideRepository wires both into a new SubscriptionRepository over the DAOs
 * from AppDatabase.getInstance(context), with a fresh NodeParser and XrayConfigBuilder. Config
 * builders and UserPreferences are created anew on every call.
 */
package io.gardenia.android.app.subscription.data

import android.content.Context

import io.gardenia.android.app.subscription.data.local.AppDatabase
import io.gardenia.android.app.subscription.domain.NodeParser
import io.gardenia.android.app.subscription.domain.XrayConfigBuilder
import io.gardenia.android.app.subscription.logging.SubscriptionLogger

import java.net.InetAddress
import java.util.concurrent.TimeUnit

import okhttp3.ConnectionSpec
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.OkHttpClient
import okhttp3.dnsoverhttps.DnsOverHttps

object SubscriptionServiceLocator {
    
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .callTimeout(30, TimeUnit.SECONDS)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .dns(ResilientDns(Dns.SYSTEM, createDohDns()))
            .connectionSpecs(
                listOf(
                    ConnectionSpec.RESTRICTED_TLS,
                    ConnectionSpec.MODERN_TLS,
                    ConnectionSpec.COMPATIBLE_TLS,
                    ConnectionSpec.CLEARTEXT
                )
            )
            .build()
    }
    
    private val logger: SubscriptionLogger by lazy {
        SubscriptionLogger()
    }

    /**
     * The DoH client has its own shorter 10-second timeouts. The endpoint is a literal IP with
     * bootstrap hosts, so reaching the resolver itself needs no DNS lookup.
     */
    private fun createDohDns(): DnsOverHttps {
        val dohClient = OkHttpClient.Builder()
            .callTimeout(10, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .readTimeout(10, TimeUnit.SECONDS)
            .build()
        // Literal addresses are parsed without a network lookup. listOfNotNull drops any that fail
        // to parse, and the bootstrap list is set only if at least one address remains.
        val bootstrapHosts = listOfNotNull(
            inetAddressOrNull("1.1.1.1"),
            inetAddressOrNull("1.0.0.1"),
            inetAddressOrNull("2606:4700:4700::1111"),
            inetAddressOrNull("2606:4700:4700::1001"),
        )
        val builder = DnsOverHttps.Builder()
            .client(dohClient)
            .url("https://1.1.1.1/dns-query".toHttpUrl())
        if (bootstrapHosts.isNotEmpty()) {
            builder.bootstrapDnsHosts(*bootstrapHosts.toTypedArray())
        }
        return builder.build()
    }

    private fun inetAddressOrNull(host: String): InetAddress? {
        return runCatching { InetAddress.getByName(host) }.getOrNull()
    }
    
    fun provideRepository(context: Context): SubscriptionRepository {
        // Each call returns a new repository, but the DAOs come from the database instance
        // returned for this context.
        val database = AppDatabase.getInstance(context)
        return SubscriptionRepository(
            subscriptionDao = database.subscriptionDao(),
            nodeDao = database.nodeDao(),
            parser = NodeParser(logger),
            configBuilder = XrayConfigBuilder(),
            httpClient = client,
            logger = logger
        )
    }
    
    fun provideLogger(): SubscriptionLogger {
        return logger
    }
    
    fun provideConfigBuilder(): XrayConfigBuilder {
        return XrayConfigBuilder()
    }
    
    fun provideUserPreferences(context: Context): UserPreferences {
        return UserPreferences(context)
    }
}
