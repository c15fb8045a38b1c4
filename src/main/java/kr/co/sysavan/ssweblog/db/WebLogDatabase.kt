/*
 * Room database holding the WebLogEvent table at schema version 2, auto-migrated from version 1.
 * The single instance is built lazily on first use, and getInstance switches to Dispatchers.IO so
 * that build runs off the caller's thread.
 */
package kr.co.sysavan.ssweblog.db

import androidx.room.AutoMigration
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent

@Database(entities = [WebLogEvent::class], version = 2, exportSchema = true, autoMigrations = [AutoMigration(1, 2)])
abstract class WebLogDatabase: RoomDatabase() {

    abstract fun webLogEventDao(): WebLogEventDao

    companion object {
        private const val DATABASE_NAME = "ssweblog_db"

        private val db by lazy {
            Room.databaseBuilder(SSShared.appctx, WebLogDatabase::class.java, DATABASE_NAME).build()
        }
        suspend fun getInstance(): WebLogDatabase = withContext(Dispatchers.IO){ db }
    }

}
