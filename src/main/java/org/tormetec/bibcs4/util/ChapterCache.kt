package org.tormetec.bibcs4.util

import android.content.Context
import android.os.AsyncTask
import androidx.collection.LruCache
import java.lang.ref.WeakReference
import org.tormetec.bibcs4.model.ReaderPage
import org.tormetec.bibcs4.model.ReaderSettings

@Suppress("DEPRECATION")
object ChapterCache {

    private val cache: LruCache<Int, ReaderPage>

    init {
        // The limit is one eighth of the maximum heap in kilobytes; a 256 MB heap gives 262144 / 8
        // = 32768.
        val maxMemory = (Runtime.getRuntime().maxMemory() / 1024).toInt()
        val cacheSize = maxMemory / 8
        cache = LruCache(cacheSize)
    }

    /**
     * Interface used to collect results from AsyncTask
     */
    interface Callback {

        /**
         * Perform the task before the loading text data if the requested page is not cached
         * Intended for showing loading progress bar, etc.
         */
        fun onLoadingStarted()

        /**
         * Perform the task after the data have been loaded
         *
         * @param result [ReaderPage] instance
         */
        fun onLoadingFinished(result: ReaderPage)

        /**
         * Called if an exception occurred during loading
         */
        fun onExceptionOccurred()
    }

    /**
     * A [AsyncTask] instance used for loading single chapter and(if necessary) necessary texts
     */
    private class ReaderPageLoader(
        cache: ChapterCache,
        context: Context,
        private val book: Int,
        private val chapter: Int,
        private val callback: Callback
    ) : AsyncTask<Void, Void, ReaderPage>() {
        /**
         * Held weakly so a pending task does not keep the Context alive; if it is collected,
         * get()!! throws and the callback gets onExceptionOccurred.
         */
        private val context: WeakReference<Context>
        private val cache: WeakReference<ChapterCache>
        private val settings: ReaderSettings.Display
        private val isPageCached: Boolean

        override fun onPreExecute() {
            // Progress is signalled only when something must actually be loaded.
            if (!isPageCached) {
                callback.onLoadingStarted()
            }
        }

        override fun doInBackground(vararg params: Void?): ReaderPage? {
            return try {
                // Fetches or creates the page; a new page is stored in the cache empty and filled
                // in place below.
                val page = getCachedPage(book, chapter)
                if (!isPageCached) {
                    // Each flag is set only after its load returns, so a load that throws is tried
                    // again on the next request.
                    if (settings.showCsText && !page.isCsTextPresent) {
                        loadChapterCsText(context.get()!!, page.lines, book, chapter)
                        page.isCsTextPresent = true
                    }
                    if (settings.showRuText && !page.isRuTextPresent) {
                        loadChapterRuText(context.get()!!, page.lines, book, chapter)
                        page.isRuTextPresent = true
                    }
                    if (settings.showParallel && !page.isParallelPresent) {
                        loadChapterParallels(context.get()!!, page.lines, book, chapter)
                        page.isParallelPresent = true
                    }
                }
                page
            } catch (e: Exception) {
                null
            }
        }

        override fun onPostExecute(result: ReaderPage?) {
            if (result != null) {
                callback.onLoadingFinished(result)
            } else {
                callback.onExceptionOccurred()
            }
        }

        /**
         * Settings and isPageCached are read once here, so onPreExecute and doInBackground decide
         * from the same snapshot.
         */
        init {
            this.context = WeakReference(context)
            this.cache = WeakReference(cache)
            settings = OptionsManager.getReaderDisplaySettings(context)
            isPageCached = ChapterCache.isPageCached(book, chapter, settings)
        }
    }

    /**
     * Book 3, chapter 12 gives 3012; keys stay distinct only while chapter is below 1000.
     */
    private fun getChapterKey(book: Int, chapter: Int): Int = book * 1000 + chapter

    /**
     * Loads single chapter of the Scripture and necessary texts either from cache
     * or in AsyncTask
     *
     * @param context  Application context
     * @param book     Book number
     * @param chapter  Chapter number
     * @param callback [Callback] implementation which handles the loading result
     */
    fun getPageText(context: Context, book: Int, chapter: Int, callback: Callback) {
        ReaderPageLoader(this, context, book, chapter, callback).execute()
    }

    private fun getCachedPage(book: Int, chapter: Int): ReaderPage {
        val chapterKey = getChapterKey(book, chapter)
        val page = cache[chapterKey]
        return page ?: ReaderPage().apply { cache.put(chapterKey, this) }
    }

    private fun isPageCached(book: Int, chapter: Int, settings: ReaderSettings.Display): Boolean {
        // A page counts as cached only if every enabled text is present; an absent page never
        // counts as cached.
        cache[getChapterKey(book, chapter)]?.let {
            return !(settings.showCsText && !it.isCsTextPresent ||
                    settings.showRuText && !it.isRuTextPresent ||
                    settings.showParallel && !it.isParallelPresent)
        }
        return false
    }
}
