/*
 * Pairs a subscription with every node whose subscriptionId equals its id, which Room loads in a
 * second query.
 */
package io.gardenia.android.app.subscription.data.local

import androidx.room.Embedded
import androidx.room.Relation

data class SubscriptionWithNodes(
    @Embedded val subscription: SubscriptionEntity,
    @Relation(
        parentColumn = "id",
        entityColumn = "subscriptionId"
    )
    val nodes: List<NodeEntity>
)
