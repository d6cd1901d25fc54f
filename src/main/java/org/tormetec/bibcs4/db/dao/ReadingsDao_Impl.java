/*
 * Persists reading plans in a Room database. Insert, delete and update each go through an adapter
 * inside their own transaction, and the reads build ReadingsPlan objects column by column. The
 * sequence field is kept as text, written by ReadingsSequenceConverter.sequenceToString and read
 * back by stringToSequence, so a plan only survives a round trip if those two agree. getPlans
 * lists plans by ord, getMaxPlanOrder reports the highest ord, and getPlan looks up one plan by
 * id.
 */
package org.tormetec.bibcs4.db.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.tormetec.bibcs4.model.ReadingsPlan;
import org.tormetec.bibcs4.model.converter.ReadingsSequenceConverter;

@SuppressWarnings("unchecked")
public final class ReadingsDao_Impl extends ReadingsDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ReadingsPlan> __insertionAdapterOfReadingsPlan;

  /**
   * Delete and update both pick the row by id alone; the other fields of the passed plan play no
   * part in choosing it.
   */
  private final EntityDeletionOrUpdateAdapter<ReadingsPlan> __deletionAdapterOfReadingsPlan;

  private final EntityDeletionOrUpdateAdapter<ReadingsPlan> __updateAdapterOfReadingsPlan;

  public ReadingsDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfReadingsPlan = new EntityInsertionAdapter<ReadingsPlan>(__db) {
      @Override
      public String createQuery() {
        // With OR ABORT, inserting a non-zero id that already exists fails with a constraint error
        // instead of replacing the row, unlike the ReaderTab inserts; id 0 still gets a new key.
        return "INSERT OR ABORT INTO `ReadingsPlan` (`id`,`ord`,`name`,`sequence`,`currentDay`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReadingsPlan value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOrd());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        // A null string from the converter is bound as SQL NULL, because bindString does not
        // accept null.
        final String _tmp = ReadingsSequenceConverter.sequenceToString(value.getSequence());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        stmt.bindLong(5, value.getCurrentDay());
      }
    };
    this.__deletionAdapterOfReadingsPlan = new EntityDeletionOrUpdateAdapter<ReadingsPlan>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `ReadingsPlan` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReadingsPlan value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfReadingsPlan = new EntityDeletionOrUpdateAdapter<ReadingsPlan>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice: position 1 sets it to the same value and position 6 selects the
        // row, so this statement never changes a plan's key.
        return "UPDATE OR ABORT `ReadingsPlan` SET `id` = ?,`ord` = ?,`name` = ?,`sequence` = ?,`currentDay` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReadingsPlan value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOrd());
        if (value.getName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getName());
        }
        final String _tmp = ReadingsSequenceConverter.sequenceToString(value.getSequence());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        stmt.bindLong(5, value.getCurrentDay());
        stmt.bindLong(6, value.getId());
      }
    };
  }

  /**
   * Returns the row id of the new row, which is the fresh key when the plan's id is 0; a
   * conflicting id throws and the transaction rolls back without setTransactionSuccessful.
   */
  @Override
  public long insertPlan(final ReadingsPlan readingsPlan) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfReadingsPlan.insertAndReturnId(readingsPlan);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePlan(final ReadingsPlan readingsPlan) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The affected-row count from handle is dropped, so deleting a plan whose id is not in the
      // table does nothing and raises no error.
      __deletionAdapterOfReadingsPlan.handle(readingsPlan);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updatePlan(final ReadingsPlan readingsPlan) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // A plan whose id matches no row updates nothing, and it is not inserted either.
      __updateAdapterOfReadingsPlan.handle(readingsPlan);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ReadingsPlan> getPlans() {
    // Sorted by ascending ord; rows with equal ord come back in an order SQLite does not define.
    final String _sql = "SELECT * FROM ReadingsPlan ORDER BY ord";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfCurrentDay = CursorUtil.getColumnIndexOrThrow(_cursor, "currentDay");
      final List<ReadingsPlan> _result = new ArrayList<ReadingsPlan>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReadingsPlan _item;
        _item = new ReadingsPlan();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpOrd;
        _tmpOrd = _cursor.getInt(_cursorIndexOfOrd);
        _item.setOrd(_tmpOrd);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _item.setName(_tmpName);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfSequence);
        // Turns the stored text back into a sequence, so it must be read with the converter that
        // wrote it.
        _item.setSequence(ReadingsSequenceConverter.stringToSequence(_tmp));
        final int _tmpCurrentDay;
        _tmpCurrentDay = _cursor.getInt(_cursorIndexOfCurrentDay);
        _item.setCurrentDay(_tmpCurrentDay);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMaxPlanOrder() {
    // MAX over an empty table still returns one row holding NULL, and getInt reads that as 0, so
    // an empty table gives 0; with ords 1, 2 and 5 the result is 5.
    final String _sql = "SELECT MAX(ord) FROM ReadingsPlan";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        // Covers a cursor with no rows at all, which this aggregate query does not produce.
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ReadingsPlan getPlan(final long id) {
    // The id is the key, so at most one row matches; if none does, moveToFirst is false and the
    // method returns null.
    final String _sql = "SELECT * FROM ReadingsPlan WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfSequence = CursorUtil.getColumnIndexOrThrow(_cursor, "sequence");
      final int _cursorIndexOfCurrentDay = CursorUtil.getColumnIndexOrThrow(_cursor, "currentDay");
      final ReadingsPlan _result;
      if(_cursor.moveToFirst()) {
        _result = new ReadingsPlan();
        final long _tmpId;
        _tmpId = _cursor.getLong(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpOrd;
        _tmpOrd = _cursor.getInt(_cursorIndexOfOrd);
        _result.setOrd(_tmpOrd);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final String _tmp;
        _tmp = _cursor.getString(_cursorIndexOfSequence);
        _result.setSequence(ReadingsSequenceConverter.stringToSequence(_tmp));
        final int _tmpCurrentDay;
        _tmpCurrentDay = _cursor.getInt(_cursorIndexOfCurrentDay);
        _result.setCurrentDay(_tmpCurrentDay);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
