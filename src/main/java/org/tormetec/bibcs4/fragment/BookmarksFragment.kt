package org.tormetec.bibcs4.fragment

/**
 * The two tags must differ so each dialog can be told apart by tag.
 */
private const val TAG_RENAME_BOOKMARK_GROUP_DIALOG = "DIALOG_RENAME_BOOKMARK_GROUP"
private const val TAG_MOVE_BOOKMARK_DIALOG = "DIALOG_MOVE_BOOKMARK"
