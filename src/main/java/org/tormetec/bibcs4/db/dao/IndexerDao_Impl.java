/*
 * Room data access for the search index tables. IndexerSpell rows hold id, normalizedText and
 * text; IndexerCoords rows hold the places of a spell, tied to it by spellId. Bulk inserts and the
 * two table wipes each run in their own transaction on the shared RoomDatabase and commit only if
 * nothing throws. Lookups match normalizedText with a LIKE pattern, fetch the coordinates of one
 * spell in one line, or run a query the caller builds and get the cursor back open.
 */
package org.tormetec.bibcs4.db.dao;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

import org.tormetec.bibcs4.model.IndexerCoords;
import org.tormetec.bibcs4.model.IndexerSpell;

@SuppressWarnings("unchecked")
public final class IndexerDao_Impl extends IndexerDao {
  private final RoomDatabase __db;

  /**
   * Spell rows keep the id they carry, so under OR ABORT a spell whose id already exists fails
   * with a constraint error instead of replacing the row.
   */
  private final EntityInsertionAdapter<IndexerSpell> __insertionAdapterOfIndexerSpell;

  private final EntityInsertionAdapter<IndexerCoords> __insertionAdapterOfIndexerCoords;

  private final SharedSQLiteStatement __preparedStmtOfDeleteSpells;

  private final SharedSQLiteStatement __preparedStmtOfDeleteCoords;

  public IndexerDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfIndexerSpell = new EntityInsertionAdapter<IndexerSpell>(__db) {
      @Override
      public String createQuery() {
        // The id comes from the indexer file and is stored as given.
        return "INSERT OR ABORT INTO `IndexerSpell` (`id`,`normalizedText`,`text`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IndexerSpell value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getSpell());
        stmt.bindString(3, value.getText());
      }
    };
    // Coordinates with id 0 get a new rowid from SQLite through nullif(?, 0). A nonzero id is kept
    // as given, and a duplicate aborts the same way a duplicate spell does.
    this.__insertionAdapterOfIndexerCoords = new EntityInsertionAdapter<IndexerCoords>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `IndexerCoords` (`id`,`spellId`,`book`,`chapter`,`line`,`index`,`start`,`end`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, IndexerCoords value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getSpellId());
        stmt.bindLong(3, value.getBook());
        stmt.bindLong(4, value.getChapter());
        stmt.bindLong(5, value.getLine());
        stmt.bindLong(6, value.getIndex());
        stmt.bindLong(7, value.getStart());
        stmt.bindLong(8, value.getEnd());
      }
    };
    this.__preparedStmtOfDeleteSpells = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM IndexerSpell";
      }
    };
    this.__preparedStmtOfDeleteCoords = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM IndexerCoords";
      }
    };
  }

  @Override
  public void insertSpells(final List<IndexerSpell> spells) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The whole list goes in one transaction. If any row aborts, the exception skips
      // setTransactionSuccessful and endTransaction rolls back every row already inserted from the
      // list.
      __insertionAdapterOfIndexerSpell.insert(spells);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertCoords(final List<IndexerCoords> coords) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The same all-or-nothing rule as insertSpells applies to a list of coordinates.
      __insertionAdapterOfIndexerCoords.insert(coords);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteSpells() {
    __db.assertNotSuspendingTransaction();
    // Each wipe is its own transaction, so clearing both spells and coordinates takes two separate
    // commits, and one can succeed while the other fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteSpells.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteSpells.release(_stmt);
    }
  }

  @Override
  public void deleteCoords() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteCoords.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteCoords.release(_stmt);
    }
  }

  @Override
  public IndexerSpell selectSpell(final String query) {
    // The query is bound as a LIKE pattern, exactly as given. Several rows may match, but only the
    // first one the cursor yields is returned.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM IndexerSpell WHERE normalizedText LIKE ?", 1);
    _statement.bindString(1, query);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSpell = CursorUtil.getColumnIndexOrThrow(_cursor, "normalizedText");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final IndexerSpell _result;
      if(_cursor.moveToFirst()) {
        _result = new IndexerSpell();
        _result.setId(_cursor.getLong(_cursorIndexOfId));
        _result.setSpell(_cursor.getString(_cursorIndexOfSpell));
        _result.setText(_cursor.getString(_cursorIndexOfText));
      } else {
        // When no row matches, the method returns null rather than throwing.
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<String> selectSpellNames(final String query) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT text FROM IndexerSpell WHERE normalizedText LIKE ?", 1);
    _statement.bindString(1, query);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<String> _result = new ArrayList<String>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        // Index 0 is the text column, the only one selected. A pattern with no match gives an
        // empty list.
        _result.add(_cursor.getString(0));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<IndexerCoords> searchSpellInLine(final long spellId, final int book, final int chapter, final int line) {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM IndexerCoords WHERE spellId = ? AND book = ? AND chapter = ? AND line = ?", 4);
    _statement.bindLong(1, spellId);
    _statement.bindLong(2, book);
    _statement.bindLong(3, chapter);
    _statement.bindLong(4, line);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfSpellId = CursorUtil.getColumnIndexOrThrow(_cursor, "spellId");
      final int _cursorIndexOfBook = CursorUtil.getColumnIndexOrThrow(_cursor, "book");
      final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
      final int _cursorIndexOfLine = CursorUtil.getColumnIndexOrThrow(_cursor, "line");
      final int _cursorIndexOfIndex = CursorUtil.getColumnIndexOrThrow(_cursor, "index");
      final int _cursorIndexOfStart = CursorUtil.getColumnIndexOrThrow(_cursor, "start");
      final int _cursorIndexOfEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "end");
      final List<IndexerCoords> _result = new ArrayList<IndexerCoords>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final IndexerCoords _item = new IndexerCoords();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        // spellId is read back with getInt to fill the Int field of IndexerCoords.
        _item.setSpellId(_cursor.getInt(_cursorIndexOfSpellId));
        _item.setBook(_cursor.getInt(_cursorIndexOfBook));
        _item.setChapter(_cursor.getInt(_cursorIndexOfChapter));
        _item.setLine(_cursor.getInt(_cursorIndexOfLine));
        _item.setIndex(_cursor.getInt(_cursorIndexOfIndex));
        _item.setStart(_cursor.getInt(_cursorIndexOfStart));
        _item.setEnd(_cursor.getInt(_cursorIndexOfEnd));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Cursor searchTextRaw(final SupportSQLiteQuery query) {
    // The caller closes the cursor.
    __db.assertNotSuspendingTransaction();
    // The cursor is returned without mapping rows to objects, so its columns and bound arguments
    // are whatever the passed query defines.
    return DBUtil.query(__db, query, false, null);
  }
}
