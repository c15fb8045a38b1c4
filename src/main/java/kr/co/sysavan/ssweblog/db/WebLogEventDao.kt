/*
 * Room queries behind the event queue: insert, read up to a limit in ascending id order, and
 * delete every row at or below an id.
 */
package kr.co.sysavan.ssweblog.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent

@Dao
interface WebLogEventDao {
    @Insert
    suspend fun insert(vararg webLogEvent: WebLogEvent)

    @Query("DELETE FROM weblogevent where id <= :maxId")
    suspend fun deletes(maxId: Long)

    @Query("SELECT * FROM weblogevent ORDER BY ID ASC LIMIT :maxCount")
    suspend fun getAll(maxCount: Int): List<WebLogEvent>
}
