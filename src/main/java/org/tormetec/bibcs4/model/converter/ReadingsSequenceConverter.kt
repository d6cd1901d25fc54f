/*
 * Lets Room store a ReadingsSequence column as text: the string goes to the ReadingsSequence
 * constructor, and toString gives the stored value.
 */
package org.tormetec.bibcs4.model.converter

import androidx.room.TypeConverter
import org.tormetec.bibcs4.model.ReadingsSequence

/**
 * Converts [ReadingsSequence] to and from its string form
 */
object ReadingsSequenceConverter {

    @TypeConverter
    @JvmStatic
    fun stringToSequence(string: String): ReadingsSequence = ReadingsSequence(string)

    @TypeConverter
    @JvmStatic
    fun sequenceToString(sequence: ReadingsSequence): String = sequence.toString()
}
