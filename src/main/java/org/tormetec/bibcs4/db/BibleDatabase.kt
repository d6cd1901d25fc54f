/*
 * Declares the app's Room database, its entity tables and type converters, and hands out one
 * shared instance per process. getInstance builds it lazily under a lock. The onCreate callback
 * runs only when the database file is first created, and it seeds a default reader tab and two
 * reading plans with raw SQL. Callers reach the tables through the abstract DAO properties, which
 * Room implements. Room rejects an existing file whose schema differs, so changing entities
 * without raising version and adding a migration breaks opening it.
 */
package org.tormetec.bibcs4.db

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase

import org.tormetec.bibcs4.db.dao.BookDao
import org.tormetec.bibcs4.db.dao.BookmarkDao
import org.tormetec.bibcs4.db.dao.FavoriteDao
import org.tormetec.bibcs4.db.dao.HistoryDao
import org.tormetec.bibcs4.db.dao.IndexerDao
import org.tormetec.bibcs4.db.dao.ReaderTabDao
import org.tormetec.bibcs4.db.dao.ReadingsDao
import org.tormetec.bibcs4.db.dao.ReportDao
import org.tormetec.bibcs4.model.Book
import org.tormetec.bibcs4.model.Bookmark
import org.tormetec.bibcs4.model.BookmarkGroup
import org.tormetec.bibcs4.model.BookmarkLocation
import org.tormetec.bibcs4.model.Chapter
import org.tormetec.bibcs4.model.Favorite
import org.tormetec.bibcs4.model.History
import org.tormetec.bibcs4.model.IndexerCoords
import org.tormetec.bibcs4.model.IndexerSpell
import org.tormetec.bibcs4.model.ReaderTab
import org.tormetec.bibcs4.model.ReaderTabLocation
import org.tormetec.bibcs4.model.ReadingsPlan
import org.tormetec.bibcs4.model.Report
import org.tormetec.bibcs4.model.converter.ChapterFilterConverter
import org.tormetec.bibcs4.model.converter.ReadingsSequenceConverter
import org.tormetec.bibcs4.model.converter.TextSelectionConverter
import org.tormetec.bibcs4.model.converter.TimestampConverter

/**
 * Room opens this file name in the app's database directory; a different name means a new empty
 * database that gets seeded again.
 */
const val DB_NAME = "bible"

/**
 * Each listed entity becomes a table, and exportSchema = false means no schema file is written at
 * build time.
 */
@Database(entities = [Book::class, Chapter::class, Bookmark::class, BookmarkGroup::class, BookmarkLocation::class,
    Favorite::class, History::class, IndexerSpell::class, IndexerCoords::class, ReaderTab::class, ReaderTabLocation::class,
    ReadingsPlan::class, Report::class], version = 1, exportSchema = false)
/**
 * These converters are registered for the whole database, so any entity field or DAO parameter of
 * their types can use them.
 */
@TypeConverters(ChapterFilterConverter::class, ReadingsSequenceConverter::class, TimestampConverter::class,
    TextSelectionConverter::class)
abstract class BibleDatabase : RoomDatabase() {

    /**
     * Room generates these getters, and each returns the DAO bound to this database instance.
     */
    abstract val bookDao : BookDao
    abstract val bookmarkDao : BookmarkDao
    abstract val favoriteDao: FavoriteDao
    abstract val historyDao: HistoryDao
    abstract val indexerDao: IndexerDao
    abstract val readerTabDao: ReaderTabDao
    abstract val reportDao: ReportDao
    abstract val readingsDao: ReadingsDao

    companion object {

        /**
         * Volatile makes a fully assigned reference visible to other threads; it is written only
         * inside the synchronized getInstance.
         */
        @Volatile
        private var INSTANCE: BibleDatabase? = null

        /**
         * Locks on the companion, so concurrent first calls build only one database. Every call
         * takes the lock, even after INSTANCE is set, and only the first caller's context reaches
         * the builder.
         */
        @Synchronized
        fun getInstance(context: Context) : BibleDatabase {
            if (INSTANCE == null) {
                INSTANCE = create(context)
            }
            return INSTANCE!!
        }

        /**
         * Only builds the database; Room opens the file, and fires onCreate, on first real access.
         */
        private fun create(context: Context) : BibleDatabase {
            return Room.databaseBuilder(context, BibleDatabase::class.java, DB_NAME)
                .addCallback(object : RoomDatabase.Callback() {
                    // Runs once, after Room has created the tables, so the inserts can rely on the
                    // schema; existing files never get these rows.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        // One ReaderTab at ord 1 with an empty name, book -1, chapter 0 and
                        // scrollRatio -1.
                        db.execSQL("INSERT INTO ReaderTab(ord, name, book, chapter, scrollRatio) VALUES (1, '', -1, 0, -1);")
                        // Both plans start with currentDay 0. Each sequence is a literal string of
                        // bracketed number triples separated by semicolons, and the third number
                        // climbs from 0 to 88. Because the SQL writes this text directly, it must
                        // match what the app expects to read from that column.
                        db.execSQL("INSERT INTO ReadingsPlan(ord, name, sequence, currentDay) VALUES (1, 'Евангелие', '([51,1,0];[51,2,1];[51,3,2];[51,4,3];[51,5,4];[51,6,5];[51,7,6];[51,8,7];[51,9,8];[51,10,9];[51,11,10];[51,12,11];[51,13,12];[51,14,13];[51,15,14];[51,16,15];[51,17,16];[51,18,17];[51,19,18];[51,20,19];[51,21,20];[51,22,21];[51,23,22];[51,24,23];[51,25,24];[51,26,25];[51,27,26];[51,28,27];[52,1,28];[52,2,29];[52,3,30];[52,4,31];[52,5,32];[52,6,33];[52,7,34];[52,8,35];[52,9,36];[52,10,37];[52,11,38];[52,12,39];[52,13,40];[52,14,41];[52,15,42];[52,16,43];[53,1,44];[53,2,45];[53,3,46];[53,4,47];[53,5,48];[53,6,49];[53,7,50];[53,8,51];[53,9,52];[53,10,53];[53,11,54];[53,12,55];[53,13,56];[53,14,57];[53,15,58];[53,16,59];[53,17,60];[53,18,61];[53,19,62];[53,20,63];[53,21,64];[53,22,65];[53,23,66];[53,24,67];[54,1,68];[54,2,69];[54,3,70];[54,4,71];[54,5,72];[54,6,73];[54,7,74];[54,8,75];[54,9,76];[54,10,77];[54,11,78];[54,12,79];[54,13,80];[54,14,81];[54,15,82];[54,16,83];[54,17,84];[54,18,85];[54,19,86];[54,20,87];[54,21,88])', 0);")
                        // Second plan at ord 2; here consecutive triples often share the same
                        // third number.
                        db.execSQL("INSERT INTO ReadingsPlan(ord, name, sequence, currentDay) VALUES (2, 'Апостол', '([55,1,0];[55,2,0];[55,3,1];[55,4,1];[55,5,2];[55,6,2];[55,7,3];[55,8,3];[55,9,4];[55,10,4];[55,11,5];[55,12,5];[55,13,6];[55,14,6];[55,15,7];[55,16,7];[55,17,8];[55,18,8];[55,19,9];[55,20,9];[55,21,10];[55,22,10];[55,23,11];[55,24,11];[55,25,12];[55,26,12];[55,27,13];[55,28,13];[56,1,14];[56,2,14];[56,3,15];[56,4,15];[56,5,16];[57,1,16];[57,2,17];[57,3,17];[57,4,18];[57,5,18];[58,1,19];[58,2,19];[58,3,20];[59,1,20];[59,2,21];[59,3,21];[59,4,22];[59,5,22];[60,1,23];[61,1,23];[62,1,24];[63,1,24];[63,2,25];[63,3,25];[63,4,26];[63,5,26];[63,6,27];[63,7,27];[63,8,28];[63,9,28];[63,10,29];[63,11,29];[63,12,30];[63,13,30];[63,14,31];[63,15,31];[63,16,32];[64,1,32];[64,2,33];[64,3,33];[64,4,34];[64,5,34];[64,6,35];[64,7,35];[64,8,36];[64,9,36];[64,10,37];[64,11,37];[64,12,38];[64,13,38];[64,14,39];[64,15,39];[64,16,40];[65,1,40];[65,2,41];[65,3,41];[65,4,42];[65,5,42];[65,6,43];[65,7,43];[65,8,44];[65,9,44];[65,10,45];[65,11,45];[65,12,46];[65,13,46];[66,1,47];[66,2,47];[66,3,48];[66,4,48];[66,5,49];[66,6,49];[67,1,50];[67,2,50];[67,3,51];[67,4,51];[67,5,52];[67,6,52];[68,1,53];[68,2,53];[68,3,54];[68,4,54];[69,1,55];[69,2,55];[69,3,56];[69,4,56];[70,1,57];[70,2,57];[70,3,58];[70,4,58];[70,5,59];[71,1,59];[71,2,60];[71,3,60];[72,1,61];[72,2,61];[72,3,62];[72,4,62];[72,5,63];[72,6,63];[73,1,64];[73,2,64];[73,3,65];[73,4,65];[74,1,66];[74,2,66];[74,3,67];[75,1,67];[76,1,68];[76,2,68];[76,3,69];[76,4,69];[76,5,70];[76,6,70];[76,7,71];[76,8,71];[76,9,72];[76,10,72];[76,11,73];[76,12,73];[76,13,74];[77,1,74];[77,2,75];[77,3,75];[77,4,76];[77,5,76];[77,6,77];[77,7,77];[77,8,78];[77,9,78];[77,10,79];[77,11,79];[77,12,80];[77,13,80];[77,14,81];[77,15,81];[77,16,82];[77,17,83];[77,18,84];[77,19,85];[77,20,86];[77,21,87];[77,22,88])', 0);")
                    }
                })
                .build()
        }
    }
}
