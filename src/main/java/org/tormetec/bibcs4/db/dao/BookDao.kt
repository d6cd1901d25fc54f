package org.tormetec.bibcs4.db.dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import org.tormetec.bibcs4.model.Book
import org.tormetec.bibcs4.model.Chapter
import org.tormetec.bibcs4.model.Metadata

/**
 * Book Data Access Object
 */
@Dao
abstract class BookDao {
    /**
     * Get metadata (list of books and chapter count)
     */
    fun getMetadata(): Metadata = Metadata().apply {
        // getBooks returns books sorted by ord, and each already has its chapters attached, so
        // addBook receives complete books in that order.
        getBooksWithChapters().forEach(::addBook)
    }

    /**
     * Select list of all books with their chapters
     */
    fun getBooksWithChapters(): List<Book> = getBooks().map { book ->
        book.apply { chapters = getBookChapters(book.id) }
    }

    /**
     * Insert list of books with their chapters into database
     */
    open fun insertBooksWithChapters(vararg books: Book) {
        // Each book row is written before its chapters, because the chapters need the row ID that
        // insertBook returns.
        books.forEach { book ->
            val bookId = insertBook(book)
            book.chapters.forEach { chapter ->
                chapter.bookId = bookId
                insertChapters(chapter)
            }
        }
    }

    /**
     * Select list of all books
     */
    @Transaction
    @Query("SELECT * FROM Book ORDER BY ord ASC")
    abstract fun getBooks(): List<Book>

    /**
     * Select book by ordinal number
     * @param ord ordinal number
     */
    @Query("SELECT * FROM Book WHERE ord =:ord")
    abstract fun getBookByOrd(ord: Int): Book

    /**
     * Search all chapters for a given book
     * @param bookId book ID
     */
    @Query("SELECT * FROM Chapter WHERE bookId =:bookId ORDER BY ord ASC")
    abstract fun getBookChapters(bookId: Long): List<Chapter>

    /**
     * Insert book into database
     * @param book book model
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertBook(book: Book): Long

    /**
     * Insert chapter into database
     * @param chapter chapter model
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertChapters(vararg chapter: Chapter)

    /**
     * Delete all books from database
     */
    @Query("DELETE FROM Book")
    abstract fun deleteBooks()

    /**
     * Delete all chapters from database
     */
    @Query("DELETE FROM Chapter")
    abstract fun deleteChapters()
}
