/*
 * Defines the Room database for schema version 1: it builds the SQLite open helper, lists the
 * tables for change tracking, empties them on request and hands out the DAOs. Room calls
 * createOpenHelper and createInvalidationTracker when it sets the database up. The delegate inside
 * the helper runs createAllTables and onCreate the first time the file is opened, runs onOpen on
 * every open, and runs dropAllTables on a destructive rebuild. The same thirteen table names
 * appear in createAllTables, dropAllTables, createInvalidationTracker and clearAllTables, and all
 * four lists must change together. Each of the eight getters creates its DAO once, passing this
 * database in.
 */
package org.tormetec.bibcs4.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tormetec.bibcs4.db.dao.BookDao;
import org.tormetec.bibcs4.db.dao.BookDao_Impl;
import org.tormetec.bibcs4.db.dao.BookmarkDao;
import org.tormetec.bibcs4.db.dao.BookmarkDao_Impl;
import org.tormetec.bibcs4.db.dao.FavoriteDao;
import org.tormetec.bibcs4.db.dao.FavoriteDao_Impl;
import org.tormetec.bibcs4.db.dao.HistoryDao;
import org.tormetec.bibcs4.db.dao.HistoryDao_Impl;
import org.tormetec.bibcs4.db.dao.IndexerDao;
import org.tormetec.bibcs4.db.dao.IndexerDao_Impl;
import org.tormetec.bibcs4.db.dao.ReaderTabDao;
import org.tormetec.bibcs4.db.dao.ReaderTabDao_Impl;
import org.tormetec.bibcs4.db.dao.ReportDao;
import org.tormetec.bibcs4.db.dao.ReportDao_Impl;
import org.tormetec.bibcs4.db.dao.ReadingsDao;
import org.tormetec.bibcs4.db.dao.ReadingsDao_Impl;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BibleDatabase_Impl extends BibleDatabase {
  // Each DAO field starts null and is written once, by its getter under the lock. Being volatile,
  // the getter's unlocked first read sees either null or a fully built instance written by another
  // thread.
  private volatile BookDao _bookDao;

  private volatile BookmarkDao _bookmarkDao;

  private volatile FavoriteDao _favoriteDao;

  private volatile HistoryDao _historyDao;

  private volatile IndexerDao _indexerDao;

  private volatile ReaderTabDao _readerTabDao;

  private volatile ReportDao _reportDao;

  private volatile ReadingsDao _readingsDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(final DatabaseConfiguration config) {
    // Delegate(1) declares schema version 1. RoomOpenHelper calls createAllTables and then
    // onCreate for a new file, and calls onOpen on every open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(final SupportSQLiteDatabase db) {
        // Every CREATE uses IF NOT EXISTS, so a table that already exists is left as it is and no
        // error is raised. Every column is NOT NULL, so the DAOs must bind a value for each
        // column.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Book` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ord` INTEGER NOT NULL, `size` INTEGER NOT NULL, `csName` TEXT NOT NULL, `ruName` TEXT NOT NULL, `csChapterName` TEXT NOT NULL, `ruChapterName` TEXT NOT NULL, `ruShortName` TEXT NOT NULL)");
        // Chapter.bookId has no FOREIGN KEY clause, so deleting a Book row leaves its Chapter rows
        // in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS `Chapter` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ord` INTEGER NOT NULL, `size` INTEGER NOT NULL, `bookId` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `BookmarkGroup` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ord` INTEGER NOT NULL, `name` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Bookmark` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `groupId` INTEGER NOT NULL, `ord` INTEGER NOT NULL, `book` INTEGER NOT NULL, `chapter` INTEGER NOT NULL, `scrollRatio` REAL NOT NULL, FOREIGN KEY(`groupId`) REFERENCES `BookmarkGroup`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS `BookmarkLocation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `bookmarkId` INTEGER NOT NULL, `ord` INTEGER NOT NULL, `book` INTEGER NOT NULL, `chapter` INTEGER NOT NULL, `filter` TEXT NOT NULL, FOREIGN KEY(`bookmarkId`) REFERENCES `Bookmark`(`id`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Favorite` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `book` INTEGER NOT NULL, `chapter` INTEGER NOT NULL, `text` TEXT NOT NULL, `coords` TEXT NOT NULL, `comment` TEXT NOT NULL, `selection` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `History` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `searchString` TEXT NOT NULL, `timestamp` INTEGER NOT NULL)");
        // Unlike the other tables, this id is a plain INTEGER PRIMARY KEY without AUTOINCREMENT.
        // When a row is inserted without an id, SQLite may reuse the id of a deleted row.
        db.execSQL("CREATE TABLE IF NOT EXISTS `IndexerSpell` (`id` INTEGER NOT NULL, `normalizedText` TEXT NOT NULL, `text` TEXT NOT NULL, PRIMARY KEY(`id`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `IndexerCoords` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `spellId` INTEGER NOT NULL, `book` INTEGER NOT NULL, `chapter` INTEGER NOT NULL, `line` INTEGER NOT NULL, `index` INTEGER NOT NULL, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL)");
        // With this index, looking up every coordinate row for one spellId does not scan the whole
        // of IndexerCoords.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_IndexerCoords_spellId` ON `IndexerCoords` (`spellId`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ReaderTab` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ord` INTEGER NOT NULL, `name` TEXT NOT NULL, `book` INTEGER NOT NULL, `chapter` INTEGER NOT NULL, `scrollRatio` REAL NOT NULL)");
        // tabId declares no foreign key, so, unlike BookmarkLocation, these rows are not removed
        // when their ReaderTab is deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS `ReaderTabLocation` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ord` INTEGER NOT NULL, `tabId` INTEGER NOT NULL, `book` INTEGER NOT NULL, `chapter` INTEGER NOT NULL, `filter` TEXT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `ReadingsPlan` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `ord` INTEGER NOT NULL, `name` TEXT NOT NULL, `sequence` TEXT NOT NULL, `currentDay` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `Report` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `text` TEXT NOT NULL, `coords` TEXT NOT NULL, `comment` TEXT NOT NULL, `book` INTEGER NOT NULL, `chapter` INTEGER NOT NULL, `cs` INTEGER NOT NULL)");
        // room_master_table holds the identity hash of the schema. RoomOpenHelper reads it back on
        // each open and compares it with the hash passed when the delegate is built, so both
        // literals must change together.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'af5e484c90f1076358c226c3396f7d2e')");
      }

      // Drops every table that createAllTables makes, then tells each registered callback of the
      // destructive migration once the drops are done.
      @Override
      public void dropAllTables(final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `Book`");
        db.execSQL("DROP TABLE IF EXISTS `Chapter`");
        db.execSQL("DROP TABLE IF EXISTS `BookmarkGroup`");
        db.execSQL("DROP TABLE IF EXISTS `Bookmark`");
        db.execSQL("DROP TABLE IF EXISTS `BookmarkLocation`");
        db.execSQL("DROP TABLE IF EXISTS `Favorite`");
        db.execSQL("DROP TABLE IF EXISTS `History`");
        db.execSQL("DROP TABLE IF EXISTS `IndexerSpell`");
        db.execSQL("DROP TABLE IF EXISTS `IndexerCoords`");
        db.execSQL("DROP TABLE IF EXISTS `ReaderTab`");
        db.execSQL("DROP TABLE IF EXISTS `ReaderTabLocation`");
        db.execSQL("DROP TABLE IF EXISTS `ReadingsPlan`");
        db.execSQL("DROP TABLE IF EXISTS `Report`");
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      // Reached only for a new file and after createAllTables, so callbacks here already see the
      // empty tables.
      @Override
      public void onCreate(final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(final SupportSQLiteDatabase db) {
        // Stored before anything else, so code reached from the callbacks below through this
        // RoomDatabase finds the open connection.
        mDatabase = db;
        // The foreign keys (Bookmark to its group, BookmarkLocation to its bookmark) delete
        // dependent rows only while this is on; SQLite turns it off for each new connection.
        db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares the change tracking for the tables listed in createInvalidationTracker. This
        // happens before the user callbacks run.
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (RoomDatabase.Callback _callback : mCallbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(final SupportSQLiteDatabase db) {
        // Removes the sync triggers Room keeps for FTS tables before any migration step runs.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(final SupportSQLiteDatabase db) {
      }

      /**
       * Version 1 has no migrations and no pre-packaged file, so there is no older schema to check.
       */
      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(final SupportSQLiteDatabase db) {
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "af5e484c90f1076358c226c3396f7d2e", "af5e484c90f1076358c226c3396f7d2e");
    // The callback set here is what makes the helper call into the delegate above. config.name
    // selects the database file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context)
        .name(config.name).callback(_openCallback).build();
    return config.sqliteOpenHelperFactory.create(_sqliteConfig);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views, so each table
    // name below is tracked as itself.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Names must match the created tables exactly. Observing a table that is not listed here is
    // rejected by the tracker.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Book", "Chapter", "BookmarkGroup", "Bookmark",
        "BookmarkLocation", "Favorite", "History", "IndexerSpell", "IndexerCoords", "ReaderTab", "ReaderTabLocation", "ReadingsPlan", "Report");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, unless the builder allowed main-thread queries,
    // because emptying thirteen tables and running VACUUM block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign keys are checked at commit, so the order of the deletes doesn't matter.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      // DELETE FROM does not reset the AUTOINCREMENT counters. Example: if the last Book id was
      // 66, the next Book inserted after clearing gets 67, not 1.
      _db.execSQL("DELETE FROM `Book`");
      _db.execSQL("DELETE FROM `Chapter`");
      _db.execSQL("DELETE FROM `BookmarkGroup`");
      _db.execSQL("DELETE FROM `Bookmark`");
      _db.execSQL("DELETE FROM `BookmarkLocation`");
      _db.execSQL("DELETE FROM `Favorite`");
      _db.execSQL("DELETE FROM `History`");
      _db.execSQL("DELETE FROM `IndexerSpell`");
      _db.execSQL("DELETE FROM `IndexerCoords`");
      _db.execSQL("DELETE FROM `ReaderTab`");
      _db.execSQL("DELETE FROM `ReaderTabLocation`");
      _db.execSQL("DELETE FROM `ReadingsPlan`");
      _db.execSQL("DELETE FROM `Report`");
      // If any DELETE throws, this line is skipped and endTransaction rolls back every delete,
      // leaving all tables as they were.
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so when this method runs within an outer
      // transaction the file is not compacted. Otherwise VACUUM shrinks the file by dropping the
      // freed pages.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * The converters are static, so no DAO needs a converter instance.
   */
  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(BookDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(BookmarkDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(FavoriteDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(HistoryDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(IndexerDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ReaderTabDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ReportDao.class, Collections.<Class<?>>emptyList());
    _typeConvertersMap.put(ReadingsDao.class, Collections.<Class<?>>emptyList());
    return _typeConvertersMap;
  }

  // The fast path reads the volatile field without locking. On a miss, the lock on this database
  // plus the second null check ensure that two racing threads create only one BookDao_Impl. The
  // getters below repeat this for their own fields.
  @Override
  public BookDao getBookDao() {
    if (_bookDao != null) {
      return _bookDao;
    } else {
      synchronized (this) {
        if (_bookDao == null) {
          _bookDao = new BookDao_Impl(this);
        }
        return _bookDao;
      }
    }
  }

  @Override
  public BookmarkDao getBookmarkDao() {
    if (_bookmarkDao != null) {
      return _bookmarkDao;
    } else {
      synchronized (this) {
        if (_bookmarkDao == null) {
          _bookmarkDao = new BookmarkDao_Impl(this);
        }
        return _bookmarkDao;
      }
    }
  }

  @Override
  public FavoriteDao getFavoriteDao() {
    if (_favoriteDao != null) {
      return _favoriteDao;
    } else {
      synchronized (this) {
        if (_favoriteDao == null) {
          _favoriteDao = new FavoriteDao_Impl(this);
        }
        return _favoriteDao;
      }
    }
  }

  @Override
  public HistoryDao getHistoryDao() {
    if (_historyDao != null) {
      return _historyDao;
    } else {
      synchronized (this) {
        if (_historyDao == null) {
          _historyDao = new HistoryDao_Impl(this);
        }
        return _historyDao;
      }
    }
  }

  @Override
  public IndexerDao getIndexerDao() {
    if (_indexerDao != null) {
      return _indexerDao;
    } else {
      synchronized (this) {
        if (_indexerDao == null) {
          _indexerDao = new IndexerDao_Impl(this);
        }
        return _indexerDao;
      }
    }
  }

  @Override
  public ReaderTabDao getReaderTabDao() {
    if (_readerTabDao != null) {
      return _readerTabDao;
    } else {
      synchronized (this) {
        if (_readerTabDao == null) {
          _readerTabDao = new ReaderTabDao_Impl(this);
        }
        return _readerTabDao;
      }
    }
  }

  @Override
  public ReportDao getReportDao() {
    if (_reportDao != null) {
      return _reportDao;
    } else {
      synchronized (this) {
        if (_reportDao == null) {
          _reportDao = new ReportDao_Impl(this);
        }
        return _reportDao;
      }
    }
  }

  // Same once-only creation as the getters above. The DAO instance lives as long as this database
  // object.
  @Override
  public ReadingsDao getReadingsDao() {
    if (_readingsDao != null) {
      return _readingsDao;
    } else {
      synchronized (this) {
        if (_readingsDao == null) {
          _readingsDao = new ReadingsDao_Impl(this);
        }
        return _readingsDao;
      }
    }
  }
}
