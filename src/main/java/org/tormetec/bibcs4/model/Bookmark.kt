package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.PrimaryKey

/**
 * A saved location set; its locations are stored as [BookmarkLocation] rows. Deleting its group
 * deletes it.
 */
@Entity(foreignKeys = [ForeignKey(entity = BookmarkGroup::class, parentColumns = ["id"], childColumns = ["groupId"],
        onDelete = ForeignKey.CASCADE)])
class Bookmark : LocationSet() {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var groupId: Long = 0
    var ord: Int = 0
}
