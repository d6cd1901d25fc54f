package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

/**
 * A book of the Scripture. Read from books/meta.json with plain Gson, so the JSON keys are the
 * field names.
 */
@Entity
class Book {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var ord: Int = 0

    /**
     * Number of chapters
     */
    var size: Int = 0
    var csName: String = ""
    var ruName: String = ""
    var csChapterName: String = ""
    var ruChapterName: String = ""
    var ruShortName: String = ""

    @Ignore
    var chapters: List<Chapter> = emptyList()

    /**
     * Books 1 to 50 are the Old Testament
     */
    val isOld: Boolean
        get() = ord <= 50
}
