/*
 * Declares the Room database that holds the subscriptions and nodes tables and hands out one
 * shared instance per process. Callers reach it through getInstance, which builds it on the
 * application context, applies the 1→2 migration and falls back to recreating the tables when no
 * migration path covers the stored version.
 */
package io.gardenia.android.app.subscription.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.util.concurrent.atomic.AtomicReference

@Database(
    entities = [SubscriptionEntity::class, NodeEntity::class],
    version = 2,
    exportSchema = false
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun nodeDao(): NodeDao
    abstract fun subscriptionDao(): SubscriptionDao

    companion object {
        private val INSTANCE = AtomicReference<AppDatabase>()

        private const val DATABASE_NAME = "subscriptions.db"

        /**
         * Upgrades version 1 files by adding four nullable TEXT columns. Existing rows read them
         * as null, which matches the null defaults in SubscriptionEntity. The column names must
         * equal the entity's property names.
         */
        val MIGRATION_1_2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                database.execSQL("ALTER TABLE subscriptions ADD COLUMN status TEXT")
                database.execSQL("ALTER TABLE subscriptions ADD COLUMN dataLimit TEXT")
                database.execSQL("ALTER TABLE subscriptions ADD COLUMN dataUsed TEXT")
                database.execSQL("ALTER TABLE subscriptions ADD COLUMN expirationDate TEXT")
            }
        }

        /**
         * The fast path returns the cached instance without building anything. applicationContext
         * keeps the singleton from holding on to an Activity.
         */
        fun getInstance(context: Context): AppDatabase {
            val instance = INSTANCE.get()
            if (instance != null) return instance

            // Builds the database only if no other caller has set it in the meantime
            return INSTANCE.updateAndGet { existing ->
                existing ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    DATABASE_NAME
                )
                    .addMigrations(MIGRATION_1_2)
                    .fallbackToDestructiveMigration()
                    .build()
            }!!
        }
    }
}
