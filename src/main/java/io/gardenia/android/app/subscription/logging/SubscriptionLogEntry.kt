/*
 * Immutable record of one subscription log message with optional error details.
 */
package io.gardenia.android.app.subscription.logging

data class SubscriptionLogEntry(
    val id: Long,
    val timestamp: Long,
    val level: SubscriptionLogLevel,
    val message: String,
    val details: String?,
)
