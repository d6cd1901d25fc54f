/*
 * Persists a LocationSet as a Room entity with a generated id, ordered by ord alone.
 */
package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class ReaderTab : LocationSet(), Comparable<ReaderTab> {

    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L
    var ord: Int = 0

    override fun compareTo(other: ReaderTab) = ord.compareTo(other.ord)
}
