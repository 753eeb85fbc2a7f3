/*
 * Room row for one subscription. The status, usage and expiration fields default to null, so rows
 * migrated from version 1 stay valid.
 */
package io.gardenia.android.app.subscription.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "subscriptions")
data class SubscriptionEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val title: String,
    val sourceUrl: String,
    val lastUpdated: Long,
    val activeNodeId: Long?,
    val status: String? = null,
    val dataLimit: String? = null,
    val dataUsed: String? = null,
    val expirationDate: String? = null
)
