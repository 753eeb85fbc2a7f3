/*
 * Room row for one node of a subscription, tied to its parent by a foreign key.
 */
package io.gardenia.android.app.subscription.data.local

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * CASCADE deletes a subscription's nodes together with its row. Inserting a node whose
 * subscriptionId has no parent fails. The index serves lookups by subscription.
 */
@Entity(
    tableName = "nodes",
    foreignKeys = [
        ForeignKey(
            entity = SubscriptionEntity::class,
            parentColumns = ["id"],
            childColumns = ["subscriptionId"],
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [Index("subscriptionId")]
)
data class NodeEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val subscriptionId: Long,
    val name: String,
    val uri: String,
    val host: String,
    val port: Int,
    val uuid: String,
    val flow: String?,
    val sni: String?,
    val fp: String?,
    val pbk: String,
    val sid: String?,
    val type: String?,
    val security: String?
)
