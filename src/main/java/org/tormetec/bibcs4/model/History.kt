/*
 * Room entity for one recorded entry, kept in the searchString column and stamped with the time
 * the object is created.
 */
package org.tormetec.bibcs4.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import java.util.Date

@Entity
class History(@ColumnInfo(name = "searchString") var record: String = ""): Comparable<History> {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var timestamp = Date(System.currentTimeMillis())

    /**
     * Entries sort by timestamp, oldest first.
     */
    override fun compareTo(other: History): Int = this.timestamp.compareTo(other.timestamp)
}
