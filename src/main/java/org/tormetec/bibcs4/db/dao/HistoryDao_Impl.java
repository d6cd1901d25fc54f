/*
 * Room data access for the History table: rows are inserted with INSERT OR REPLACE, deleted one at
 * a time by id, all at once, or by a LIKE pattern on searchString, and read back as History
 * objects. Each write opens its own transaction on the shared RoomDatabase and commits only if its
 * statement finishes without throwing. The two bulk deletes borrow a SharedSQLiteStatement before
 * the transaction and hand it back afterwards. Timestamps pass through TimestampConverter in both
 * directions.
 */
package org.tormetec.bibcs4.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.tormetec.bibcs4.model.History;
import org.tormetec.bibcs4.model.converter.TimestampConverter;

@SuppressWarnings("unchecked")
public final class HistoryDao_Impl extends HistoryDao {
  private final RoomDatabase __db;

  /**
   * The id goes through nullif(?, 0), so an id of 0 becomes NULL and SQLite assigns the next
   * rowid. A nonzero id that already exists replaces that row instead of failing.
   */
  private final EntityInsertionAdapter<History> __insertionAdapterOfHistory;

  private final EntityDeletionOrUpdateAdapter<History> __deletionAdapterOfHistory;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHistory;

  private final SharedSQLiteStatement __preparedStmtOfDeleteHistory_1;

  public HistoryDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHistory = new EntityInsertionAdapter<History>(__db) {
      @Override
      public String createQuery() {
        // History.record is stored in the column searchString.
        return "INSERT OR REPLACE INTO `History` (`id`,`searchString`,`timestamp`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, History value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getRecord());
        stmt.bindLong(3, TimestampConverter.dateToTimestamp(value.getTimestamp()));
      }
    };
    this.__deletionAdapterOfHistory = new EntityDeletionOrUpdateAdapter<History>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `History` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, History value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteHistory = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM History";
      }
    };
    this.__preparedStmtOfDeleteHistory_1 = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM History WHERE searchString LIKE ?";
      }
    };
  }

  @Override
  public long insertHistory(final History history) {
    // This Room check makes sure the blocking call isn't made inside a coroutine transaction, and
    // it runs before any transaction opens.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Example: a History with id 0 is stored under a fresh rowid, say 7, and 7 is returned.
      // Inserting a History with id 7 later replaces that row and returns 7 again.
      long _result = __insertionAdapterOfHistory.insertAndReturnId(history);
      // This line marks the transaction for commit. If the insert throws, this line is skipped and
      // endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteHistory(final History history) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Only the id is matched, so the other fields of the passed History don't matter. An id with
      // no row deletes nothing and raises no error.
      __deletionAdapterOfHistory.handle(history);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteHistory() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistory.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // The statement is released after the transaction ends, even when the delete throws, so the
      // shared statement can be handed out to the next call.
      __preparedStmtOfDeleteHistory.release(_stmt);
    }
  }

  @Override
  public void deleteHistory(final String record) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteHistory_1.acquire();
    // The argument is bound as a LIKE pattern as given: % and _ act as wildcards. Without them,
    // only rows equal to it up to ASCII case are deleted.
    _stmt.bindString(1, record);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteHistory_1.release(_stmt);
    }
  }

  @Override
  public List<History> getHistory() {
    // There is no ORDER BY, so rows come in whatever order SQLite returns them, and an empty table
    // gives an empty list.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM History", 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfRecord = CursorUtil.getColumnIndexOrThrow(_cursor, "searchString");
      final int _cursorIndexOfTimestamp = CursorUtil.getColumnIndexOrThrow(_cursor, "timestamp");
      final List<History> _result = new ArrayList<History>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final History _item = new History(_cursor.getString(_cursorIndexOfRecord));
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setTimestamp(TimestampConverter.timestampToDate(_cursor.getLong(_cursorIndexOfTimestamp)));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
