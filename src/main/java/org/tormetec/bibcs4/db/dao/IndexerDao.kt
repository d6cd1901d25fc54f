package org.tormetec.bibcs4.db.dao

import android.database.Cursor
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.RawQuery
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteQuery
import java.io.IOException
import org.tormetec.bibcs4.model.IndexerCoords
import org.tormetec.bibcs4.model.IndexerSpell
import org.tormetec.bibcs4.model.LineCode
import org.tormetec.bibcs4.model.SearchResult

/**
 * Indexer Data Access Object
 */
@Dao
@Suppress("PMD.TooManyMethods")
abstract class IndexerDao {
    /**
     * Insert spells into database
     * @param spells list of spells
     */
    @Insert
    abstract fun insertSpells(spells: List<IndexerSpell>)

    /**
     * Select spell matching the query
     * @param query query
     */
    @Query("SELECT * FROM IndexerSpell WHERE normalizedText LIKE :query")
    abstract fun selectSpell(query: String): IndexerSpell?

    /**
     * Select all spells matching the query
     * @param query query
     */
    @Query("SELECT text FROM IndexerSpell WHERE normalizedText LIKE :query")
    abstract fun selectSpellNames(query: String): List<String>

    /**
     * Insert coordinates into database
     * @param coords list of coordinates
     */
    @Insert
    abstract fun insertCoords(coords: List<IndexerCoords>)

    /**
     * Delete all records from IndexerSpell table
     */
    @Query("DELETE FROM IndexerSpell")
    abstract fun deleteSpells()

    /**
     * Delete all records from IndexerCoords table
     */
    @Query("DELETE FROM IndexerCoords")
    abstract fun deleteCoords()

    /**
     * Search for given term in single line
     * @param spellId ID of the spell
     * @param book book number
     * @param chapter chapter number
     * @param line line number
     */
    @Query("SELECT * FROM IndexerCoords WHERE spellId = :spellId AND book = :book AND chapter = :chapter AND line = :line")
    abstract fun searchSpellInLine(spellId: Long, book: Int, chapter: Int, line: Int): List<IndexerCoords>

    /**
     * Search for lines containing the text
     * @param spellIds array of spell IDs that put together will result in query that returns string that user is searching for
     */
    @SuppressWarnings("PMD.UselessParentheses")
    @Throws(IOException::class)
    fun searchText(vararg spellIds: Long): List<SearchResult> {
        // One subquery per spell ID, aliased IC1..ICn and joined on book, chapter and line, so
        // only lines containing every spell are kept. For IDs (7, 9): "SELECT * FROM (... WHERE
        // spellId == 7) AS IC1 INNER JOIN (... WHERE spellId == 9) AS IC2 ON IC1.book = IC2.book
        // AND ...".
        return when {
            // With no IDs no query runs, because the builder would otherwise produce a bare
            // "SELECT * FROM ".
            spellIds.isEmpty() -> emptyList()
            else -> {
                ("SELECT * FROM " + spellIds.mapIndexed { index, spellId -> "(SELECT book, chapter, line, start, end FROM IndexerCoords WHERE spellId == $spellId) AS IC${index + 1}" }
                    .mapIndexed { index, s ->
                        when {
                            // At 0-based index i the alias is IC(i+1), and it is joined to IC(i)
                            // only. The chained equalities still force every alias onto the same
                            // line.
                            index > 0 -> " INNER JOIN $s ON IC$index.book = IC${index + 1}.book AND IC$index.chapter = IC${index + 1}.chapter AND IC$index.line = IC${index + 1}.line"
                            else -> s
                        }
                    }
                    .joinToString(" "))
                    .let { SimpleSQLiteQuery(it) }
                    .let { searchTextRaw(it) }
                    .use { cursor ->
                        mutableListOf<SearchResult>().apply {
                            // Each row holds 5 columns per subquery. The first three give the line
                            // code, and spell i's span comes from columns i*5+3 and i*5+4, with
                            // the end excluded. With 2 spells, columnCount is 10 and the spans
                            // come from columns 3-4 and 8-9.
                            if (cursor.moveToFirst()) {
                                // A spell occurring several times in a line yields one row per
                                // combination. Rows are therefore grouped by line code and their
                                // spans concatenated. Spell A twice and B once gives 2 rows,
                                // merged into one result with 4 spans, A's span appearing twice.
                                do add(SearchResult(LineCode(cursor.getInt(0), cursor.getInt(1), cursor.getInt(2)),
                                    (0 until (cursor.columnCount / 5))
                                        .map { i -> cursor.getInt(i * 5 + 3) until cursor.getInt(i * 5 + 4) }
                                        .toMutableList()
                                )) while (cursor.moveToNext())
                            }
                        }
                    }
                    .groupBy { it.code }
                    .mapValues { entry -> entry.value.reduce { acc, searchResult -> acc.apply { spans += searchResult.spans } } }
                    .values
                    .toList()
            }
        }
    }

    /**
     * Columns come from SQL built at runtime, so Room cannot check this query when compiling.
     */
    @Suppress("AndroidUnresolvedRoomSqlReference")
    @RawQuery
    abstract fun searchTextRaw(query: SupportSQLiteQuery): Cursor
}
