/*
 * Persists a Location as a Room entity tagged with tabId. Sorting compares ord only and ignores id
 * and tabId.
 */
package org.tormetec.bibcs4.model

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class ReaderTabLocation : Location(), Comparable<ReaderTabLocation> {
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0L
    var ord: Int = 0
    var tabId: Long = 0L

    override fun compareTo(other: ReaderTabLocation) = ord.compareTo(other.ord)
}
