/*
 * Checks ReadingsSequence and its converter. The bracketed [book,chapter,day] text round-trips,
 * including the empty "()". Added books continue the day count, and removals renumber the days.
 */
package org.tormetec.bibcs4.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.tormetec.bibcs4.model.converter.ReadingsSequenceConverter

class ReadingsSequenceTest {

    @Test
    fun theConverterReadsAndWritesTheStoredFormat() {
        val stored = "([51,1,0];[51,2,1];[55,12,1])"
        val sequence = ReadingsSequenceConverter.stringToSequence(stored)
        assertEquals(listOf(ReadingsSequence.Entry(51, 1, 0), ReadingsSequence.Entry(51, 2, 1), ReadingsSequence.Entry(55, 12, 1)),
                sequence.toList())
        assertEquals(stored, ReadingsSequenceConverter.sequenceToString(sequence))
        // A plan just added has no books yet.
        assertTrue(ReadingsSequenceConverter.stringToSequence("()").isEmpty())
        assertEquals("()", ReadingsSequenceConverter.sequenceToString(ReadingsSequence()))
    }

    @Test
    fun addedBooksStartOnTheDayAfterTheLastOne() {
        val sequence = ReadingsSequence("([1,1,0];[1,2,1])")
        sequence.add(ReadingsSequence("([3,1,0];[3,2,0];[4,1,1])"))
        // The added days 0, 0, 1 are shifted by 2, one past the last existing day, 1.
        assertEquals("([1,1,0];[1,2,1];[3,1,2];[3,2,2];[4,1,3])", sequence.toString())
        val empty = ReadingsSequence()
        empty.add(ReadingsSequence("([3,1,0];[3,2,1])"))
        // On an empty sequence, the added entries keep their own day numbers.
        assertEquals("([3,1,0];[3,2,1])", empty.toString())
    }

    @Test
    fun removingAChapterMovesTheLaterDaysBackOnlyWhenItsDayEmpties() {
        val sequence = ReadingsSequence("([1,1,0];[1,2,1];[1,3,1];[1,4,2])")
        sequence.removeAt(0)
        // Removing the only chapter of day 0 pulls every later day down by one.
        assertEquals("([1,2,0];[1,3,0];[1,4,1])", sequence.toString())
        sequence.removeAt(0)
        // Day 0 still holds 1:3, so removing 1:2 shifts nothing.
        assertEquals("([1,3,0];[1,4,1])", sequence.toString())
    }
}
