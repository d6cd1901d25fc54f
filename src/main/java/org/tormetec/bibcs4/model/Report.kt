/*
 * Holds one user report about a chapter, stored as a Room entity and posted as JSON; only @Expose
 * fields go into the JSON, so the generated id stays local.
 */
package org.tormetec.bibcs4.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

@Entity
class Report {
    @Expose
    @SerializedName("book")
    var book = 0
    @Expose
    @SerializedName("chapter")
    var chapter = 0
    @PrimaryKey(autoGenerate = true)
    var id: Long = 0
    @Expose
    @SerializedName("cs")
    @ColumnInfo(name = "cs")
    var isCs = false
    @Expose
    @SerializedName("text")
    var text: String = ""
    @Expose
    @SerializedName("coords")
    var coords: String = ""
    @Expose
    @SerializedName("comment")
    var comment: String = ""

    /**
     * Identity is the id alone, so two unsaved reports, both with id 0, count as equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (other is Report) id == other.id else super.equals(other)
    }

    override fun hashCode(): Int = id.toInt()
}
