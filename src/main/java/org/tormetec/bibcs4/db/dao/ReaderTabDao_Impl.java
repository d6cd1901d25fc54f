/*
 * Stores reader tabs and the locations that belong to each tab in a Room database, and reads both
 * back in ascending `ord` order. Single-row inserts go through insertion adapters that turn a zero
 * id into a new key and replace a row whose id already exists. deleteTabs and deleteLocations each
 * clear a whole table with one reused statement. getTabLocations matches rows by tabId, so it
 * finds a tab's locations only when their tabId equals the id that insertTab returned or getTabs
 * read. The two bulk methods pass their work to the base class but wrap it in one transaction, so
 * it commits or rolls back as a unit.
 */
package org.tormetec.bibcs4.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.tormetec.bibcs4.model.LocationSet;
import org.tormetec.bibcs4.model.ReaderTab;
import org.tormetec.bibcs4.model.ReaderTabLocation;
import org.tormetec.bibcs4.model.converter.ChapterFilterConverter;

@SuppressWarnings("unchecked")
public final class ReaderTabDao_Impl extends ReaderTabDao {
  /**
   * Every transaction and query in this class runs on this database, and all adapters and
   * statements below are bound to it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReaderTab> __insertionAdapterOfReaderTab;

  private final EntityInsertionAdapter<ReaderTabLocation> __insertionAdapterOfReaderTabLocation;

  /**
   * Compiled on first use and then reused: acquire hands the statement out and release returns it,
   * so each delete method releases it in finally.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteTabs;

  private final SharedSQLiteStatement __preparedStmtOfDeleteLocations;

  /**
   * Only builds the adapters and statements; no SQL runs until a method below acquires one.
   */
  public ReaderTabDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReaderTab = new EntityInsertionAdapter<ReaderTab>(__db) {
      @Override
      public String createQuery() {
        // nullif binds an id of 0 as NULL, so the row gets a new key, which insertTab returns. A
        // non-zero id is stored as given, and if that id already exists OR REPLACE replaces the
        // row.
        return "INSERT OR REPLACE INTO `ReaderTab` (`id`,`ord`,`name`,`book`,`chapter`,`scrollRatio`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReaderTab value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOrd());
        // A null name is bound as SQL NULL, because bindString does not accept null.
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        stmt.bindLong(4, value.getBook());
        stmt.bindLong(5, value.getChapter());
        // scrollRatio is written with bindDouble and read back in getTabs with getFloat.
        stmt.bindDouble(6, value.getScrollRatio());
      }
    };
    this.__insertionAdapterOfReaderTabLocation = new EntityInsertionAdapter<ReaderTabLocation>(__db) {
      @Override
      public String createQuery() {
        // Uses the same zero-to-new-key and replace-on-existing-id behaviour as the tab adapter;
        // tabId is stored exactly as given.
        return "INSERT OR REPLACE INTO `ReaderTabLocation` (`id`,`ord`,`tabId`,`book`,`chapter`,`filter`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReaderTabLocation value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOrd());
        stmt.bindLong(3, value.getTabId());
        stmt.bindLong(4, value.getBook());
        stmt.bindLong(5, value.getChapter());
        // The filter is stored as text; a null string from the converter becomes SQL NULL, and
        // getTabLocations turns the text back with stringToFilter.
        final String _tmp = ChapterFilterConverter.filterToString(value.getFilter());
        if (_tmp == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp);
        }
      }
    };
    this.__preparedStmtOfDeleteTabs = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ReaderTab";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteLocations = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM ReaderTabLocation";
        return _query;
      }
    };
  }

  /**
   * Returns the row id of the inserted or replaced row, so for a tab with id 0 it is the new key;
   * the tab object keeps id 0, because nothing here writes the key back.
   */
  @Override
  public long insertTab(final ReaderTab tab) {
    // Refuses to run inside a suspending transaction, which this blocking call cannot take part
    // in.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfReaderTab.insertAndReturnId(tab);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
      // insert back.
      __db.endTransaction();
    }
  }

  @Override
  public void insertLocation(final ReaderTabLocation location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __insertionAdapterOfReaderTabLocation.insert(location);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the base class's implementation inside one transaction, so the reads it makes see a
   * single consistent state of the database.
   */
  @Override
  public List<ReaderTab> getTabsWithLocations() {
    __db.beginTransaction();
    try {
      List<ReaderTab> _result = super.getTabsWithLocations();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Wraps the base class's implementation in one transaction; if it throws partway, everything it
   * wrote is rolled back instead of leaving a partial save.
   */
  @Override
  public void insertTabsWithLocations(final List<? extends LocationSet> tabs) {
    __db.beginTransaction();
    try {
      super.insertTabsWithLocations(tabs);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteTabs() {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it returns to the shared slot even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteTabs.acquire();
    __db.beginTransaction();
    try {
      // There is no WHERE clause, so every ReaderTab row is removed; this statement does not touch
      // ReaderTabLocation, which deleteLocations clears.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteTabs.release(_stmt);
    }
  }

  @Override
  public void deleteLocations() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteLocations.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteLocations.release(_stmt);
    }
  }

  @Override
  public List<ReaderTab> getTabs() {
    // Sorted by ascending ord; SQLite leaves the order of rows with equal ord undefined.
    final String _sql = "SELECT * FROM ReaderTab order by ord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfBook = CursorUtil.getColumnIndexOrThrow(_cursor, "book");
      final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
      final int _cursorIndexOfScrollRatio = CursorUtil.getColumnIndexOrThrow(_cursor, "scrollRatio");
      // Capacity comes from the row count; an empty table gives an empty list, not null.
      final List<ReaderTab> _result = new ArrayList<ReaderTab>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReaderTab _item;
        _item = new ReaderTab();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpOrd;
        _tmpOrd = _cursor.getInt(_cursorIndexOfOrd);
        _item.setOrd(_tmpOrd);
        final String _tmpName;
        // A NULL name column comes back as null.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final int _tmpBook;
        _tmpBook = _cursor.getInt(_cursorIndexOfBook);
        _item.setBook(_tmpBook);
        final int _tmpChapter;
        _tmpChapter = _cursor.getInt(_cursorIndexOfChapter);
        _item.setChapter(_tmpChapter);
        final float _tmpScrollRatio;
        _tmpScrollRatio = _cursor.getFloat(_cursorIndexOfScrollRatio);
        _item.setScrollRatio(_tmpScrollRatio);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even when a column lookup throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReaderTabLocation> getTabLocations(final long tabId) {
    // Returns only the rows whose tabId equals the argument, in ascending ord; an unknown tabId
    // yields an empty list.
    final String _sql = "SELECT * FROM ReaderTabLocation WHERE tabId=? order by ord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, tabId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
      final int _cursorIndexOfTabId = CursorUtil.getColumnIndexOrThrow(_cursor, "tabId");
      final int _cursorIndexOfBook = CursorUtil.getColumnIndexOrThrow(_cursor, "book");
      final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      final List<ReaderTabLocation> _result = new ArrayList<ReaderTabLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReaderTabLocation _item;
        _item = new ReaderTabLocation();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpOrd;
        _tmpOrd = _cursor.getInt(_cursorIndexOfOrd);
        _item.setOrd(_tmpOrd);
        final long _tmpTabId;
        _tmpTabId = _cursor.getLong(_cursorIndexOfTabId);
        _item.setTabId(_tmpTabId);
        final int _tmpBook;
        _tmpBook = _cursor.getInt(_cursorIndexOfBook);
        _item.setBook(_tmpBook);
        final int _tmpChapter;
        _tmpChapter = _cursor.getInt(_cursorIndexOfChapter);
        _item.setChapter(_tmpChapter);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfFilter);
        _item.setFilter(ChapterFilterConverter.stringToFilter(_tmp));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
