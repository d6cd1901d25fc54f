/*
 * Stores and reads favourite passages through Room. Writes are an insert that returns the row id,
 * a delete of the given favourites and a delete of all of them, and each runs in its own
 * transaction. Both reads build a pooled query and hand it to one private reader, which maps the
 * rows to Favorite objects and releases the query. The selection field is kept as text, converted
 * by TextSelectionConverter on the way in and on the way out.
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

import org.tormetec.bibcs4.model.Favorite;
import org.tormetec.bibcs4.model.converter.TextSelectionConverter;

@SuppressWarnings("unchecked")
public final class FavoriteDao_Impl extends FavoriteDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Favorite> __insertionAdapterOfFavorite;

  private final EntityDeletionOrUpdateAdapter<Favorite> __deletionAdapterOfFavorite;

  private final SharedSQLiteStatement __preparedStmtOfDeleteFavorites;

  public FavoriteDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFavorite = new EntityInsertionAdapter<Favorite>(__db) {
      @Override
      public String createQuery() {
        // An id of 0 becomes NULL, so SQLite assigns a fresh AUTOINCREMENT id. A non-zero id makes
        // OR REPLACE overwrite the favourite already stored under that id.
        return "INSERT OR REPLACE INTO `Favorite` (`id`,`book`,`chapter`,`text`,`coords`,`comment`,`selection`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Favorite value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getBook());
        stmt.bindLong(3, value.getChapter());
        stmt.bindString(4, value.getText());
        stmt.bindString(5, value.getCoords());
        stmt.bindString(6, value.getComment());
        // bindString rejects null, so TextSelectionConverter must return a string for every
        // selection passed in.
        stmt.bindString(7, TextSelectionConverter.selectionToString(value.getSelection()));
      }
    };
    this.__deletionAdapterOfFavorite = new EntityDeletionOrUpdateAdapter<Favorite>(__db) {
      @Override
      public String createQuery() {
        // Only the id of each Favorite is used. An id with no row deletes nothing and raises no
        // error.
        return "DELETE FROM `Favorite` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Favorite value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__preparedStmtOfDeleteFavorites = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every favourite at once, unlike the delete adapter, which removes only the ids
        // passed. New ids keep counting up from the previous highest id.
        return "DELETE FROM Favorite";
      }
    };
  }

  @Override
  public long insertFavorite(final Favorite favorite) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfFavorite.insertAndReturnId(favorite);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFavorites(final Favorite... favorites) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE once per element inside this one transaction. An empty array commits
      // without changing anything.
      __deletionAdapterOfFavorite.handleMultiple(favorites);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteFavorites() {
    __db.assertNotSuspendingTransaction();
    // The statement has no placeholders, so it is run without any binding. Release in finally
    // returns it even if the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFavorites.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteFavorites.release(_stmt);
    }
  }

  @Override
  public List<Favorite> getFavorites() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Favorite", 0);
    // __readFavorites now owns the query and releases it. Without ORDER BY, the order of the rows
    // is left to SQLite.
    return __readFavorites(_statement);
  }

  @Override
  public List<Favorite> getFavorites(final int book, final int chapter) {
    // The argument count 2 matches the two placeholders, which are bound in the order book, then
    // chapter.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Favorite WHERE book = ? AND chapter = ?", 2);
    _statement.bindLong(1, book);
    _statement.bindLong(2, chapter);
    return __readFavorites(_statement);
  }

  /**
   * Runs a query for whole Favorite rows and releases it
   */
  private List<Favorite> __readFavorites(final RoomSQLiteQuery _statement) {
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Lookup by column name works because both callers select every column. A query that
      // returned fewer columns would throw here.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBook = CursorUtil.getColumnIndexOrThrow(_cursor, "book");
      final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
      final int _cursorIndexOfText = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
      final int _cursorIndexOfCoords = CursorUtil.getColumnIndexOrThrow(_cursor, "coords");
      final int _cursorIndexOfComment = CursorUtil.getColumnIndexOrThrow(_cursor, "comment");
      final int _cursorIndexOfSelection = CursorUtil.getColumnIndexOrThrow(_cursor, "selection");
      // The row count sizes the list up front, so adding rows does not grow it.
      final List<Favorite> _result = new ArrayList<Favorite>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Favorite _item = new Favorite();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setBook(_cursor.getInt(_cursorIndexOfBook));
        _item.setChapter(_cursor.getInt(_cursorIndexOfChapter));
        _item.setText(_cursor.getString(_cursorIndexOfText));
        _item.setCoords(_cursor.getString(_cursorIndexOfCoords));
        _item.setComment(_cursor.getString(_cursorIndexOfComment));
        // stringToSelection reverses the selectionToString call made by the insert adapter.
        _item.setSelection(TextSelectionConverter.stringToSelection(_cursor.getString(_cursorIndexOfSelection)));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
