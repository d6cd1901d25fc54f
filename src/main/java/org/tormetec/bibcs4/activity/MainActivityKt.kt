package org.tormetec.bibcs4.activity

/**
 * Holds the same names as the FRAGMENT_ constants below. Change both together.
 */
internal val FRAGMENTS = arrayOf("contents", "searches", "verses", "readings", "calendar", "bookmark", "favorite")

private const val FRAGMENT_CONTENTS = "contents"

private const val FRAGMENT_SEARCHES = "searches"

private const val FRAGMENT_VERSES = "verses"

private const val FRAGMENT_READINGS = "readings"

private const val FRAGMENT_CALENDAR = "calendar"

private const val FRAGMENT_BOOKMARK = "bookmark"

private const val FRAGMENT_FAVORITE = "favorite"

private const val REQUEST_PREFERENCES = 243

/**
 * Dialog tags must stay distinct, because each one names a single fragment in the fragment
 * manager.
 */
private const val TAG_ADD_BOOKMARK_DIALOG = "DIALOG_ADD_BOOKMARK"

private const val TAG_ADD_FAVORITE_DIALOG = "DIALOG_ADD_FAVORITE"

private const val TAG_ADD_REPORT_DIALOG = "DIALOG_ADD_REPORT"

private const val TAG_COPY_CS_TEXT_DIALOG = "DIALOG_COPY_CS_TEXT"
