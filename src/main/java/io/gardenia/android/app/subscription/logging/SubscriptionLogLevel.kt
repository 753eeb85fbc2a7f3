/*
 * Severity levels for subscription log entries: informational or error.
 */
package io.gardenia.android.app.subscription.logging

enum class SubscriptionLogLevel {
    INFO,
    ERROR,
}
