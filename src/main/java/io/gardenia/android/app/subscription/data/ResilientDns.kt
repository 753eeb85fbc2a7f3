/*
 * OkHttp Dns that asks the primary resolver first and uses the optional fallback only when the
 * primary throws or returns no addresses. Without a fallback, the primary's exception is rethrown,
 * or an UnknownHostException is thrown for an empty result. Every fallback failure surfaces as an
 * UnknownHostException, with the fallback error either thrown directly or set as the cause. The
 * primary's failure is attached to the fallback error as a suppressed exception.
 */
package io.gardenia.android.app.subscription.data

import java.io.IOException
import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

class ResilientDns(
    private val primary: Dns,
    private val fallback: Dns?,
) : Dns {

    override fun lookup(hostname: String): List<InetAddress> {
        val result = try {
            primary.lookup(hostname)
        } catch (err: Exception) {
            return lookupWithFallback(hostname, primaryFailure = err)
        }
        return if (result.isNotEmpty()) {
            result
        } else {
            lookupWithFallback(hostname, primaryFailure = null)
        }
    }

    private fun lookupWithFallback(
        hostname: String,
        primaryFailure: Exception?,
    ): List<InetAddress> {
        val fallbackDns = fallback ?: throw (primaryFailure ?: UnknownHostException(hostname))
        return try {
            // An empty fallback answer is turned into an UnknownHostException inside the try, so
            // it goes through the same catch and also picks up the primary failure.
            fallbackDns.lookup(hostname).takeIf { it.isNotEmpty() } ?: throw UnknownHostException(hostname)
        } catch (err: Exception) {
            if (primaryFailure != null) {
                err.addSuppressed(primaryFailure)
            }
            throw when (err) {
                is UnknownHostException -> err
                is IOException -> UnknownHostException(hostname).apply { initCause(err) }
                else -> UnknownHostException(hostname).apply { initCause(err) }
            }
        }
    }
}
