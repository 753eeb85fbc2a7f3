/*
 * Keeps an in-memory, bounded log of subscription events and exposes it as a StateFlow. logInfo
 * and logError both go through appendEntry. appendEntry stamps each entry with an increasing id
 * from the atomic counter and the current wall-clock time, then appends it atomically. Once the
 * list passes maxEntries, the oldest entries are dropped.
 */
package io.gardenia.android.app.subscription.logging

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class SubscriptionLogger(
    private val maxEntries: Int = 200,
) {
    private val counter = AtomicLong()
    private val _entries = MutableStateFlow<List<SubscriptionLogEntry>>(emptyList())
    val entries: StateFlow<List<SubscriptionLogEntry>> = _entries

    fun logInfo(message: String) {
        appendEntry(SubscriptionLogLevel.INFO, message, null)
    }

    fun logError(message: String, throwable: Throwable? = null) {
        appendEntry(SubscriptionLogLevel.ERROR, message, throwable)
    }

    private fun appendEntry(level: SubscriptionLogLevel, message: String, throwable: Throwable?) {
        val entry = SubscriptionLogEntry(
            id = counter.incrementAndGet(),
            timestamp = System.currentTimeMillis(),
            level = level,
            message = message,
            details = throwable?.let { formatThrowable(it) },
        )
        // update may rerun this lambda under concurrent writes, so it only builds a new list. For
        // example, with maxEntries 200, adding entry 201 drops entry 1.
        _entries.update { current ->
            val updated = current + entry
            if (updated.size > maxEntries) {
                updated.takeLast(maxEntries)
            } else {
                updated
            }
        }
    }

    /**
     * Yields "ClassName: message", or only the class name when the message is null or blank; the
     * stack trace is not kept.
     */
    private fun formatThrowable(throwable: Throwable): String {
        val className = throwable.javaClass.name
        val message = throwable.message
        return if (message.isNullOrBlank()) {
            className
        } else {
            "$className: $message"
        }
    }
}
