/*
 * Room entity for a named reading plan with its sequence and current day. bookNames is kept in
 * memory only, because Room ignores it.
 */
package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey

@Entity
class ReadingsPlan {

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0

    var ord: Int = 0

    var name: String = ""

    var sequence: ReadingsSequence = ReadingsSequence()

    @Ignore
    var bookNames: Map<Int, String> = emptyMap()

    var currentDay = 0

    override fun toString(): String {
        return name
    }

}
