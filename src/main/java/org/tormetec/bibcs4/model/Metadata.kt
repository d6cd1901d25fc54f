/*
 * Indexes book metadata both by position and by lowercased short name, and builds titles and
 * coordinate strings from it. Book numbers are 1-based, so book n is the nth added Book, and books
 * must be added in that order. Only isInitialized is synchronized.
 */
package org.tormetec.bibcs4.model

import org.tormetec.bibcs4.util.toCsNumber

class Metadata() {

    private val bookList = mutableListOf<Book>()
    private val bookMap = HashMap<String, Book>()

    val isInitialized: Boolean
        get() = synchronized(this) { bookList.isNotEmpty() }

    val firstBookOrder: Int
        get() = bookList.first().ord

    val lastBookOrder: Int
        get() = bookList.last().ord

    val allShortNames: Set<String>
        get() = bookMap.keys

    fun addBook(book: Book) {
        bookList.add(book)
        // A duplicate lowercased short name overwrites the map entry, while the list keeps both
        // books.
        bookMap[book.ruShortName.toLowerCase()] = book
    }

    fun getBookSize(book: Int): Int {
        // An unknown book number gives 0 here, while the title and short-name lookups throw on it.
        return bookList.getOrNull(book - 1)?.size ?: 0
    }

    fun getBookShortName(book: Int): String {
        return bookList[book - 1].ruShortName
    }

    fun getBookOrd(sname: String): Int {
        return bookMap[sname]?.ord ?: -1
    }

    fun getChapterSize(book: Int, chapter: Int): Int {
        return bookList[book - 1].chapters.getOrNull(chapter - 1)?.size ?: 0
    }

    fun constructRuTitle(book: Int, chapter: Int): String {
        return bookList[book - 1].ruChapterName + " " + chapter
    }

    fun constructRuChapterCoords(book: Int, chapter: Int): String {
        return bookList[book - 1].ruShortName + "." + chapter
    }

    fun constructRuLineCoords(code: LineCode): String {
        return constructRuChapterCoords(code.book, code.chapter) + ":" + code.line
    }

    fun constructCsTitle(book: Int, chapter: Int): String {
        return bookList[book - 1].csChapterName + " " + chapter.toCsNumber()
    }

    fun getNextBookOrder(book: Int): Int {
        // 77 wraps to 1 here, and getPreviousBookOrder below wraps 1 to 77.
        return if (book == 77) 1 else book + 1
    }

    fun getPreviousBookOrder(book: Int): Int {
        return if (book == 1) 77 else book - 1
    }
}
