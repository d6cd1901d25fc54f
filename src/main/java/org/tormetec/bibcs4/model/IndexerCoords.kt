package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * A place of a spell in the text: book, chapter and line (1-based), word index, and the span
 * start until end in the CS line
 */
@Entity(indices = [Index("spellId")])
class IndexerCoords {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    var spellId: Int = 0
    var book: Int = 0
    var chapter: Int = 0
    var line: Int = 0
    var index: Int = 0
    var start: Int = 0
    var end: Int = 0
}
