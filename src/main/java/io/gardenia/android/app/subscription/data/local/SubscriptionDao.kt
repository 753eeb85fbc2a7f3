/*
 * Room access to the subscriptions table, most reads returning each subscription together with its
 * nodes. The Flow queries re-emit after writes to either table. Sorting by lastUpdated descending
 * puts the most recently refreshed subscription first.
 */
package io.gardenia.android.app.subscription.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface SubscriptionDao {

    /**
     * REPLACE on an existing id deletes the old row before inserting, and through the CASCADE key
     * that also removes its nodes. update keeps them.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(subscription: SubscriptionEntity): Long

    @Update
    suspend fun update(subscription: SubscriptionEntity)

    /**
     * Transaction makes the subscription row and its separately loaded nodes come from one
     * consistent read.
     */
    @Transaction
    @Query("SELECT * FROM subscriptions WHERE id = :id")
    suspend fun getWithNodesById(id: Long): SubscriptionWithNodes?

    @Transaction
    @Query("SELECT * FROM subscriptions ORDER BY lastUpdated DESC LIMIT 1")
    fun observeLatestSubscription(): Flow<SubscriptionWithNodes?>

    @Transaction
    @Query("SELECT * FROM subscriptions WHERE sourceUrl = :url LIMIT 1")
    suspend fun getBySourceUrl(url: String): SubscriptionEntity?

    @Transaction
    @Query("SELECT * FROM subscriptions ORDER BY lastUpdated DESC")
    fun observeAllSubscriptions(): Flow<List<SubscriptionWithNodes>>

    @Transaction
    @Query("SELECT * FROM subscriptions ORDER BY lastUpdated DESC")
    suspend fun getAllWithNodes(): List<SubscriptionWithNodes>

    /**
     * Writes only activeNodeId, and passing null clears it.
     */
    @Query("UPDATE subscriptions SET activeNodeId = :nodeId WHERE id = :subscriptionId")
    suspend fun setActiveNode(subscriptionId: Long, nodeId: Long?)

    @Query("DELETE FROM subscriptions WHERE id = :id")
    suspend fun deleteById(id: Long)
}
