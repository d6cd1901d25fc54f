/*
 * Reads and writes bookmark groups, the bookmarks in them and each bookmark's saved locations
 * through Room on SQLite. The constructor prepares an adapter for each insert, delete and update,
 * plus a shared DELETE statement, all bound to one database. Each write opens a transaction, runs
 * its adapter and commits, so a throw rolls that write back. Each read takes a pooled query, binds
 * arguments, maps cursor rows to model objects, then closes the cursor and releases the query in
 * finally. Two methods run inherited logic inside a single transaction. The location filter is
 * stored as text through ChapterFilterConverter in both directions.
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

import org.tormetec.bibcs4.model.Bookmark;
import org.tormetec.bibcs4.model.BookmarkGroup;
import org.tormetec.bibcs4.model.BookmarkLocation;
import org.tormetec.bibcs4.model.converter.ChapterFilterConverter;

@SuppressWarnings("unchecked")
public final class BookmarkDao_Impl extends BookmarkDao {
  /**
   * Every adapter and statement below is tied to this database, and every transaction in this
   * class begins and ends on it.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BookmarkGroup> __insertionAdapterOfBookmarkGroup;

  private final EntityInsertionAdapter<Bookmark> __insertionAdapterOfBookmark;

  private final EntityInsertionAdapter<BookmarkLocation> __insertionAdapterOfBookmarkLocation;

  private final EntityDeletionOrUpdateAdapter<BookmarkGroup> __deletionAdapterOfBookmarkGroup;

  private final EntityDeletionOrUpdateAdapter<Bookmark> __deletionAdapterOfBookmark;

  private final EntityDeletionOrUpdateAdapter<Bookmark> __updateAdapterOfBookmark;

  private final EntityDeletionOrUpdateAdapter<BookmarkGroup> __updateAdapterOfBookmarkGroup;

  private final SharedSQLiteStatement __preparedStmtOfDeleteBookmarksFromGroup;

  public BookmarkDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBookmarkGroup = new EntityInsertionAdapter<BookmarkGroup>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns the next AUTOINCREMENT id.
        // Any other id is kept, and OR REPLACE then overwrites the row holding it. Example: a
        // group with id 0 might get id 5, while a group passed with id 5 replaces row 5.
        return "INSERT OR REPLACE INTO `BookmarkGroup` (`id`,`ord`,`name`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookmarkGroup value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOrd());
        stmt.bindString(3, value.getName());
      }
    };
    this.__insertionAdapterOfBookmark = new EntityInsertionAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        // Same id rule as the group insert. While foreign keys are on, groupId must name an
        // existing BookmarkGroup, or the insert throws; OR REPLACE does not resolve foreign-key
        // failures.
        return "INSERT OR REPLACE INTO `Bookmark` (`id`,`name`,`groupId`,`ord`,`book`,`chapter`,`scrollRatio`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Bookmark value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        stmt.bindLong(3, value.getGroupId());
        stmt.bindLong(4, value.getOrd());
        stmt.bindLong(5, value.getBook());
        stmt.bindLong(6, value.getChapter());
        // scrollRatio is bound as a double into a REAL column. __entityCursorConverter_Bookmark
        // reads it back with getFloat.
        stmt.bindDouble(7, value.getScrollRatio());
      }
    };
    this.__insertionAdapterOfBookmarkLocation = new EntityInsertionAdapter<BookmarkLocation>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT, unlike the two REPLACE inserts above, throws on an id that is already taken
        // instead of overwriting that row. The throw skips setTransactionSuccessful in
        // insertLocation, so nothing is kept. bookmarkId must name an existing Bookmark.
        return "INSERT OR ABORT INTO `BookmarkLocation` (`id`,`bookmarkId`,`ord`,`book`,`chapter`,`filter`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookmarkLocation value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getBookmarkId());
        stmt.bindLong(3, value.getOrd());
        stmt.bindLong(4, value.getBook());
        stmt.bindLong(5, value.getChapter());
        // bindString rejects null, so ChapterFilterConverter must return a string for every filter
        // passed in.
        stmt.bindString(6, ChapterFilterConverter.filterToString(value.getFilter()));
      }
    };
    this.__deletionAdapterOfBookmarkGroup = new EntityDeletionOrUpdateAdapter<BookmarkGroup>(__db) {
      @Override
      public String createQuery() {
        // The group's bookmarks, and their locations, go with it (foreign keys ON DELETE CASCADE).
        return "DELETE FROM `BookmarkGroup` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookmarkGroup value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__deletionAdapterOfBookmark = new EntityDeletionOrUpdateAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        // Only the id is used; the other fields of the Bookmark passed in are ignored. An id with
        // no row deletes nothing and raises no error.
        return "DELETE FROM `Bookmark` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Bookmark value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfBookmark = new EntityDeletionOrUpdateAdapter<Bookmark>(__db) {
      @Override
      public String createQuery() {
        // The id is set to its own value (bind 1 and bind 8 are the same), so the row keeps its id
        // while every other column is overwritten. A bookmark whose id has no row changes nothing
        // and does not throw. OR ABORT matters only when a constraint such as the groupId foreign
        // key fails.
        return "UPDATE OR ABORT `Bookmark` SET `id` = ?,`name` = ?,`groupId` = ?,`ord` = ?,`book` = ?,`chapter` = ?,`scrollRatio` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Bookmark value) {
        stmt.bindLong(1, value.getId());
        stmt.bindString(2, value.getName());
        stmt.bindLong(3, value.getGroupId());
        stmt.bindLong(4, value.getOrd());
        stmt.bindLong(5, value.getBook());
        stmt.bindLong(6, value.getChapter());
        stmt.bindDouble(7, value.getScrollRatio());
        stmt.bindLong(8, value.getId());
      }
    };
    this.__updateAdapterOfBookmarkGroup = new EntityDeletionOrUpdateAdapter<BookmarkGroup>(__db) {
      @Override
      public String createQuery() {
        // Writing a new ord here does not renumber the other groups. getGroups simply sorts by
        // whatever ord values are stored.
        return "UPDATE OR ABORT `BookmarkGroup` SET `id` = ?,`ord` = ?,`name` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BookmarkGroup value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getOrd());
        stmt.bindString(3, value.getName());
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfDeleteBookmarksFromGroup = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The group row itself stays, unlike deleteGroup, which deletes the BookmarkGroup row.
        return "DELETE FROM Bookmark WHERE groupId = ?";
      }
    };
  }

  @Override
  public long insertGroup(final BookmarkGroup group) {
    // Throws if called from inside a Room suspending (coroutine) transaction, where this blocking
    // call is not allowed. The same call in the other methods has the same purpose.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the inserted row. For an id of 0 this is the newly assigned id, which
      // bookmarks need as their groupId.
      long _result = __insertionAdapterOfBookmarkGroup.insertAndReturnId(group);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertBookmark(final Bookmark bookmark) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfBookmark.insertAndReturnId(bookmark);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertLocation(final BookmarkLocation location) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfBookmarkLocation.insertAndReturnId(location);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteGroup(final BookmarkGroup group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBookmarkGroup.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBookmarks(final Bookmark... bookmark) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the bound DELETE once per array element, all inside this one
      // transaction. An empty array commits an empty transaction.
      __deletionAdapterOfBookmark.handleMultiple(bookmark);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateBookmark(final Bookmark bookmark) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBookmark.handle(bookmark);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateGroup(final BookmarkGroup group) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBookmarkGroup.handle(group);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Bookmark getBookmarkWithLocations(final long id) {
    // Runs the inherited implementation inside one transaction, so every read it makes sees the
    // same committed state of the database.
    __db.beginTransaction();
    try {
      Bookmark _result = super.getBookmarkWithLocations(id);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insertBookmarkWithLocations(final Bookmark bookmark) {
    // An exception from the inherited code skips setTransactionSuccessful, so endTransaction rolls
    // back every write that code made.
    __db.beginTransaction();
    try {
      long _result = super.insertBookmarkWithLocations(bookmark);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteBookmarksFromGroup(final long groupId) {
    __db.assertNotSuspendingTransaction();
    // acquire returns the shared compiled statement, or a new one if that statement is already in
    // use. Binding before beginTransaction works because the value stays on the statement, and
    // release in finally returns the statement even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteBookmarksFromGroup.acquire();
    _stmt.bindLong(1, groupId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteBookmarksFromGroup.release(_stmt);
    }
  }

  @Override
  public List<BookmarkGroup> getGroups() {
    final String _sql = "SELECT * FROM BookmarkGroup ORDER BY ord ASC";
    // The pooled query is sized for zero arguments. Releasing it in finally returns it to the
    // pool, so it must not be touched after this method returns.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The false and null arguments run the query without copying the cursor and without a
    // cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up once, before the loop. getColumnIndexOrThrow throws if the
      // result has no column of that name.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      // The row count sizes the list up front, so adding rows does not grow it.
      final List<BookmarkGroup> _result = new ArrayList<BookmarkGroup>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BookmarkGroup _item = new BookmarkGroup();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setOrd(_cursor.getInt(_cursorIndexOfOrd));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getMaxOrderInGroup(final long groupId) {
    // An empty group gives MAX = NULL, which getInt reads as 0.
    final String _sql = "SELECT MAX(ord) FROM Bookmark WHERE groupId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // An empty group and a group whose highest ord is 0 both return 0. Example: ords 2, 5 and 3
      // return 5.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Bookmark> getBookmarksForGroup(final long groupId) {
    final String _sql = "SELECT * FROM Bookmark WHERE groupId = ? ORDER BY ord ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, groupId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each row goes through __entityCursorConverter_Bookmark, which looks its columns up again
      // for every row.
      final List<Bookmark> _result = new ArrayList<Bookmark>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        _result.add(__entityCursorConverter_Bookmark(_cursor));
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Bookmark getBookmark(final long id) {
    final String _sql = "SELECT * FROM Bookmark WHERE id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // No row with this id returns null.
      return _cursor.moveToFirst() ? __entityCursorConverter_Bookmark(_cursor) : null;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<BookmarkLocation> getBookmarkLocations(final long bookmarkId) {
    final String _sql = "SELECT * FROM BookmarkLocation WHERE bookmarkId = ? ORDER BY ord ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindLong(1, bookmarkId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfBookmarkId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookmarkId");
      final int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
      final int _cursorIndexOfBook = CursorUtil.getColumnIndexOrThrow(_cursor, "book");
      final int _cursorIndexOfChapter = CursorUtil.getColumnIndexOrThrow(_cursor, "chapter");
      final int _cursorIndexOfFilter = CursorUtil.getColumnIndexOrThrow(_cursor, "filter");
      // Rows come back sorted by ord, so the list's order matches the stored ord values.
      final List<BookmarkLocation> _result = new ArrayList<BookmarkLocation>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final BookmarkLocation _item = new BookmarkLocation();
        _item.setId(_cursor.getLong(_cursorIndexOfId));
        _item.setBookmarkId(_cursor.getLong(_cursorIndexOfBookmarkId));
        _item.setOrd(_cursor.getInt(_cursorIndexOfOrd));
        _item.setBook(_cursor.getInt(_cursorIndexOfBook));
        _item.setChapter(_cursor.getInt(_cursorIndexOfChapter));
        // ChapterFilterConverter.stringToFilter reads the stored text back; it is the counterpart
        // of the filterToString call in the location insert.
        _item.setFilter(ChapterFilterConverter.stringToFilter(_cursor.getString(_cursorIndexOfFilter)));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Maps the cursor's current row to a Bookmark, finding each column by name on every call. It
   * therefore works with any column order that SELECT * gives and throws if a column is missing.
   * scrollRatio is read with getFloat, so the REAL comes back at float precision.
   */
  private Bookmark __entityCursorConverter_Bookmark(Cursor cursor) {
    final Bookmark _entity = new Bookmark();
    _entity.setId(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "id")));
    _entity.setName(cursor.getString(CursorUtil.getColumnIndexOrThrow(cursor, "name")));
    _entity.setGroupId(cursor.getLong(CursorUtil.getColumnIndexOrThrow(cursor, "groupId")));
    _entity.setOrd(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "ord")));
    _entity.setBook(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "book")));
    _entity.setChapter(cursor.getInt(CursorUtil.getColumnIndexOrThrow(cursor, "chapter")));
    _entity.setScrollRatio(cursor.getFloat(CursorUtil.getColumnIndexOrThrow(cursor, "scrollRatio")));
    return _entity;
  }
}
