/*
 * Room queries for the nodes table, mostly keyed by the owning subscription id. observeNodes
 * re-emits whenever the table changes, while the suspend variants read once.
 */
package io.gardenia.android.app.subscription.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface NodeDao {

    /**
     * REPLACE deletes and reinserts any row whose id already exists. The returned row ids follow
     * the input order.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(nodes: List<NodeEntity>): List<Long>

    @Query("SELECT * FROM nodes WHERE subscriptionId = :subscriptionId")
    suspend fun getBySubscriptionId(subscriptionId: Long): List<NodeEntity>

    @Query("SELECT * FROM nodes WHERE subscriptionId = :subscriptionId")
    fun observeNodes(subscriptionId: Long): Flow<List<NodeEntity>>

    @Query("DELETE FROM nodes WHERE subscriptionId = :subscriptionId")
    suspend fun deleteBySubscriptionId(subscriptionId: Long)

    @Query("SELECT * FROM nodes WHERE id = :nodeId LIMIT 1")
    suspend fun getNodeById(nodeId: Long): NodeEntity?
}
