/*
 * Stores books and their chapters in SQLite through Room and reads them back as Book and Chapter
 * objects. The constructor binds two insertion adapters and two shared delete statements to one
 * database, and every write method runs its work between beginTransaction and endTransaction, so a
 * thrown exception skips setTransactionSuccessful and rolls the write back. Reads acquire a pooled
 * RoomSQLiteQuery, run it through DBUtil.query, copy columns by name into new objects through
 * setters, and close the cursor and release the query in finally. Chapters point to their book
 * through the bookId column, which getBookChapters filters on.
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

import org.tormetec.bibcs4.model.Book;
import org.tormetec.bibcs4.model.Chapter;

@SuppressWarnings("unchecked")
public final class BookDao_Impl extends BookDao {
    /**
     * Database every adapter and statement below is bound to, and on which each write opens its
     * transaction.
     */
    private final RoomDatabase __db;
    /**
     * Reusable compiled insert for Book rows; Room builds the statement from createQuery when it
     * is first acquired, not in this constructor.
     */
    private final EntityInsertionAdapter<Book> __insertionAdapterOfBook;
    private final EntityInsertionAdapter<Chapter> __insertionAdapterOfChapter;
    /**
     * Shared statements are handed out by acquire and must go back through release, which the
     * delete methods do in finally.
     */
    private final SharedSQLiteStatement __preparedStmtOfDeleteBooks;
    private final SharedSQLiteStatement __preparedStmtOfDeleteChapters;

    public BookDao_Impl(final RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfBook = new EntityInsertionAdapter<Book>(__db) {
            @Override
            public String createQuery() {
                // A zero id is sent as NULL through nullif, so a Book whose id was never set gets
                // its key from the table rather than being stored as 0. If id is the integer
                // primary key, SQLite then picks a new rowid. OR REPLACE makes a key clash replace
                // the row, as the DAO declares.
                return "INSERT OR REPLACE INTO `Book` (`id`,`ord`,`size`,`csName`,`ruName`,`csChapterName`,`ruChapterName`,`ruShortName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?)";
            }

            // Placeholder numbers follow the column list in createQuery, so adding a column means
            // shifting every later index. Numeric fields are bound as they are, while each string
            // is checked first because a null needs bindNull; a Book with id 0 and csName null
            // binds 0 at index 1, which nullif turns into NULL, and NULL at index 4.
            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Book book) {
                supportSQLiteStatement.bindLong(1, book.getId());
                supportSQLiteStatement.bindLong(2, book.getOrd());
                supportSQLiteStatement.bindLong(3, book.getSize());
                if (book.getCsName() == null) {
                    supportSQLiteStatement.bindNull(4);
                } else {
                    supportSQLiteStatement.bindString(4, book.getCsName());
                }
                if (book.getRuName() == null) {
                    supportSQLiteStatement.bindNull(5);
                } else {
                    supportSQLiteStatement.bindString(5, book.getRuName());
                }
                if (book.getCsChapterName() == null) {
                    supportSQLiteStatement.bindNull(6);
                } else {
                    supportSQLiteStatement.bindString(6, book.getCsChapterName());
                }
                if (book.getRuChapterName() == null) {
                    supportSQLiteStatement.bindNull(7);
                } else {
                    supportSQLiteStatement.bindString(7, book.getRuChapterName());
                }
                if (book.getRuShortName() == null) {
                    supportSQLiteStatement.bindNull(8);
                } else {
                    supportSQLiteStatement.bindString(8, book.getRuShortName());
                }
            }
        };
        this.__insertionAdapterOfChapter = new EntityInsertionAdapter<Chapter>(__db) {
            @Override
            public String createQuery() {
                // Only id goes through nullif; a Chapter with bookId 0 is stored with bookId 0,
                // not NULL, so it is not tied to a book whose key was generated.
                return "INSERT OR REPLACE INTO `Chapter` (`id`,`ord`,`size`,`bookId`) VALUES (nullif(?, 0),?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement supportSQLiteStatement, Chapter chapter) {
                supportSQLiteStatement.bindLong(1, chapter.getId());
                supportSQLiteStatement.bindLong(2, chapter.getOrd());
                supportSQLiteStatement.bindLong(3, chapter.getSize());
                supportSQLiteStatement.bindLong(4, chapter.getBookId());
            }
        };
        this.__preparedStmtOfDeleteBooks = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Book";
            }
        };
        this.__preparedStmtOfDeleteChapters = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                return "DELETE FROM Chapter";
            }
        };
    }

    @Override
    public long insertBook(Book book) {
        // Room's guard against this blocking call running inside a suspending transaction.
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // Returns the rowid of the row written; for a Book with id 0 this is the key SQLite
            // generated, which the caller needs before it can set bookId on that book's chapters.
            long _result = this.__insertionAdapterOfBook.insertAndReturnId(book);
            // Marking success before endTransaction is what makes the insert commit; without it
            // the finally block would roll it back.
            this.__db.setTransactionSuccessful();
            return _result;
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertChapters(Chapter... chapters) {
        this.__db.assertNotSuspendingTransaction();
        this.__db.beginTransaction();
        try {
            // All chapters go in within the one transaction, so a failure on any of them undoes
            // the whole array; an empty array writes nothing and commits an empty transaction.
            this.__insertionAdapterOfChapter.insert(chapters);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void insertBooksWithChapters(Book... books) {
        // The parent's body runs wholly inside this transaction, so if it writes through this
        // DAO's own transactional methods, their transactions nest in this one and the batch
        // commits or rolls back as a unit.
        this.__db.beginTransaction();
        try {
            super.insertBooksWithChapters(books);
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
        }
    }

    @Override
    public void deleteBooks() {
        this.__db.assertNotSuspendingTransaction();
        // The statement is acquired before the transaction and released only after endTransaction,
        // so it is not handed to another caller while still executing.
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteBooks.acquire();
        this.__db.beginTransaction();
        try {
            // Clears every Book row; the count of deleted rows is discarded, and Chapter rows stay
            // until deleteChapters runs.
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteBooks.release(_stmt);
        }
    }

    @Override
    public void deleteChapters() {
        this.__db.assertNotSuspendingTransaction();
        SupportSQLiteStatement _stmt = this.__preparedStmtOfDeleteChapters.acquire();
        this.__db.beginTransaction();
        try {
            _stmt.executeUpdateDelete();
            this.__db.setTransactionSuccessful();
        } finally {
            this.__db.endTransaction();
            this.__preparedStmtOfDeleteChapters.release(_stmt);
        }
    }

    @Override
    public List<Book> getBooks() {
        // Takes no arguments, hence 0 bind slots; rows come back sorted by ord.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Book order by ord", 0);
        this.__db.assertNotSuspendingTransaction();
        // false asks for the live cursor rather than a copy, and null means the query cannot be
        // cancelled.
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            // Columns are found by name, since SELECT * gives no fixed order here; a missing
            // column throws instead of reading the wrong field.
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
            int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            int _cursorIndexOfCsName = CursorUtil.getColumnIndexOrThrow(_cursor, "csName");
            int _cursorIndexOfRuName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruName");
            int _cursorIndexOfCsChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "csChapterName");
            int _cursorIndexOfRuChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruChapterName");
            int _cursorIndexOfRuShortName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruShortName");
            // Sized from the row count so the list need not grow while filling.
            List<Book> _result = new ArrayList<Book>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                Book _item = new Book();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setOrd(_cursor.getInt(_cursorIndexOfOrd));
                _item.setSize(_cursor.getInt(_cursorIndexOfSize));
                String _tmp;
                // getString yields null for a NULL column, so a name stored as null comes back as
                // null.
                _tmp = _cursor.getString(_cursorIndexOfCsName);
                _item.setCsName(_tmp);
                String _tmp_1;
                _tmp_1 = _cursor.getString(_cursorIndexOfRuName);
                _item.setRuName(_tmp_1);
                String _tmp_2;
                _tmp_2 = _cursor.getString(_cursorIndexOfCsChapterName);
                _item.setCsChapterName(_tmp_2);
                String _tmp_3;
                _tmp_3 = _cursor.getString(_cursorIndexOfRuChapterName);
                _item.setRuChapterName(_tmp_3);
                String _tmp_4;
                _tmp_4 = _cursor.getString(_cursorIndexOfRuShortName);
                _item.setRuShortName(_tmp_4);
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing the cursor before releasing the query returns the query object to Room's
            // pool only once nothing still reads from it.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public Book getBookByOrd(int ord) {
        final String _sql = "SELECT * from Book WHERE ord = ?";
        // One bind slot for the ord value.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, ord);
        this.__db.assertNotSuspendingTransaction();
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            final int _cursorIndexOfCsName = CursorUtil.getColumnIndexOrThrow(_cursor, "csName");
            final int _cursorIndexOfRuName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruName");
            final int _cursorIndexOfCsChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "csChapterName");
            final int _cursorIndexOfRuChapterName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruChapterName");
            final int _cursorIndexOfRuShortName = CursorUtil.getColumnIndexOrThrow(_cursor, "ruShortName");
            final Book _result;
            // Only the first row is mapped; as the query has no ORDER BY, which book is returned
            // when several share an ord is up to SQLite.
            if (_cursor.moveToFirst()) {
                _result = new Book();
                _result.setId(_cursor.getLong(_cursorIndexOfId));
                _result.setOrd(_cursor.getInt(_cursorIndexOfOrd));
                _result.setSize(_cursor.getInt(_cursorIndexOfSize));
                final String _tmpCsName;
                _tmpCsName = _cursor.getString(_cursorIndexOfCsName);
                _result.setCsName(_tmpCsName);
                final String _tmpRuName;
                _tmpRuName = _cursor.getString(_cursorIndexOfRuName);
                _result.setRuName(_tmpRuName);
                final String _tmpCsChapterName;
                _tmpCsChapterName = _cursor.getString(_cursorIndexOfCsChapterName);
                _result.setCsChapterName(_tmpCsChapterName);
                final String _tmpRuChapterName;
                _tmpRuChapterName = _cursor.getString(_cursorIndexOfRuChapterName);
                _result.setRuChapterName(_tmpRuChapterName);
                final String _tmpRuShortName;
                _tmpRuShortName = _cursor.getString(_cursorIndexOfRuShortName);
                _result.setRuShortName(_tmpRuShortName);
            } else {
                // No book has that ord, so the caller receives null and must check for it.
                _result = null;
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public List<Chapter> getBookChapters(long bookId) {
        // Filters on the bookId column and sorts by ord; a bookId with no chapters yields an empty
        // list, not null.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Chapter WHERE bookId=? order by ord", 1);
        int _argIndex = 1;
        _statement.bindLong(_argIndex, bookId);
        this.__db.assertNotSuspendingTransaction();
        Cursor _cursor = DBUtil.query(this.__db, _statement, false, null);
        try {
            int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            int _cursorIndexOfOrd = CursorUtil.getColumnIndexOrThrow(_cursor, "ord");
            int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
            int _cursorIndexOfBookId = CursorUtil.getColumnIndexOrThrow(_cursor, "bookId");
            List<Chapter> _result = new ArrayList<Chapter>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                Chapter _item = new Chapter();
                _item.setId(_cursor.getLong(_cursorIndexOfId));
                _item.setOrd(_cursor.getInt(_cursorIndexOfOrd));
                _item.setSize(_cursor.getInt(_cursorIndexOfSize));
                // bookId is read back as stored, so chapters written with bookId 0 only match a
                // query for 0.
                _item.setBookId(_cursor.getLong(_cursorIndexOfBookId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
