/*
 * One queued event: its JSON text and an id where 0 lets Room assign the next.
 */
package kr.co.sysavan.ssweblog.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class WebLogEvent(
    @ColumnInfo(name = "event_json") val eventJson: String,
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
)
