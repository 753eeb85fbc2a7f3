package io.gardenia.android.app.subscription.ui.logs

/**
 * One row of the logs screen; level is the SubscriptionLogLevel name.
 */
data class LogEntry(
    val id: Long,
    val timestamp: Long,
    val level: String,
    val message: String,
    val details: String?,
)
