package org.tormetec.bibcs4.widget

import org.tormetec.bibcs4.model.Line

/**
 * Maps a Line to a lazy sequence over its parallel strings.
 */
internal object ReaderPageViewCalculateParWidth: (Line) -> Sequence<String> {

    override fun invoke(it: Line): Sequence<String> {
        return it.parallel.asSequence()
    }

}
