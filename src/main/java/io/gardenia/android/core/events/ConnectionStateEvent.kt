/*
 * A closed set of four connection states, each a data object.
 */
package io.gardenia.android.core.events

sealed class ConnectionStateEvent {
    data object Disconnected : ConnectionStateEvent()
    data object Connecting : ConnectionStateEvent()
    data object Connected : ConnectionStateEvent()
    data object ConnectionFailure : ConnectionStateEvent()
}
