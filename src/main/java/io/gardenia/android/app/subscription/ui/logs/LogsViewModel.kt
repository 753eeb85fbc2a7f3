/*
 * Turns the logger's entries into a flow of UI LogEntry lists and re-maps the whole list on every
 * emission. Each level becomes its enum constant's name, which is the string LogsAdapter matches
 * to choose colours.
 */
package io.gardenia.android.app.subscription.ui.logs

import androidx.lifecycle.ViewModel
import io.gardenia.android.app.subscription.data.SubscriptionRepository
import io.gardenia.android.app.subscription.logging.SubscriptionLogger
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class LogsViewModel(
    private val repository: SubscriptionRepository,
    private val logger: SubscriptionLogger
) : ViewModel() {

    val logs: Flow<List<LogEntry>> = logger.entries.map { entries ->
        entries.map { entry ->
            LogEntry(
                id = entry.id,
                timestamp = entry.timestamp,
                level = entry.level.name,
                message = entry.message,
                details = entry.details
            )
        }
    }
}
