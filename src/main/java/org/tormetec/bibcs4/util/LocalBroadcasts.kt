/*
 * Passes record change events between components of one process through LocalBroadcastManager.
 * Each notify function sends an intent whose action pairs with one register function. The receiver
 * that a register function returns runs a no-argument callback and must later be handed to
 * unregisterReceiver.
 */
package org.tormetec.bibcs4.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager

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

/**
 * In-process broadcasts between the activity and the fragments
 */
object LocalBroadcasts {

    fun notifyBookmarkAdded(context: Context, id: Long) = send(context, BROADCAST_BOOKMARK_ADD, id)

    fun notifyFavoriteAdded(context: Context, id: Long) = send(context, BROADCAST_FAVORITE_ADD, id)

    fun notifyFavoriteRemoved(context: Context, id: Long) = send(context, BROADCAST_FAVORITE_REMOVE, id)

    fun notifyFavoritesCleared(context: Context) = send(context, BROADCAST_FAVORITES_CLEAR, null)

    /**
     * Returns the receiver, which the caller keeps for unregisterReceiver.
     */
    fun registerBookmarkAddedReceiver(context: Context, callback: () -> Unit) =
            register(context, BROADCAST_BOOKMARK_ADD, callback)

    fun registerFavoriteAddedReceiver(context: Context, callback: () -> Unit) =
            register(context, BROADCAST_FAVORITE_ADD, callback)

    fun registerFavoriteRemovedReceiver(context: Context, callback: () -> Unit) =
            register(context, BROADCAST_FAVORITE_REMOVE, callback)

    fun registerFavoritesClearedReceiver(context: Context, callback: () -> Unit) =
            register(context, BROADCAST_FAVORITES_CLEAR, callback)

    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) =
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)

    /**
     * The id of the added or removed record goes in the extra "id"
     */
    private fun send(context: Context, action: String, id: Long?) {
        val intent = Intent(action)
        // The extra is added only for a non-null id and is stored as a Long.
        id?.let { intent.putExtra("id", it) }
        // Delivery is asynchronous on the main thread, and only to receivers registered with this
        // manager.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    private fun register(context: Context, action: String, callback: () -> Unit): BroadcastReceiver =
            object : BroadcastReceiver() {
                // The callback receives neither the intent nor its id, so a listener cannot tell
                // which record changed.
                override fun onReceive(context: Context, intent: Intent) = callback()
            }.also { LocalBroadcastManager.getInstance(context).registerReceiver(it, IntentFilter(action)) }
}
