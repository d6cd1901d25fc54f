package org.tormetec.bibcs4.util

/**
 * Broadcast action for adding a bookmark
 */
private const val BROADCAST_BOOKMARK_ADD = "org.tormetec.bibcs4.ACTION_ADD_BOOKMARK"

/**
 * Broadcast action for clearing favorites
 */
private const val BROADCAST_FAVORITES_CLEAR = "org.tormetec.bibcs4.ACTION_CLEAR_FAVORITES"

/**
 * Broadcast action for adding a favorite
 */
private const val BROADCAST_FAVORITE_ADD = "org.tormetec.bibcs4.ACTION_ADD_FAVORITE"

/**
 * Broadcast action for removing a favorite
 */
private const val BROADCAST_FAVORITE_REMOVE = "org.tormetec.bibcs4.ACTION_REMOVE_FAVORITE"
