/*
 * Keeps a single pending OAuth transaction (verifier, state, creation time) in a private
 * SharedPreferences file. Every operation switches to the IO dispatcher and holds one mutex.
 * Writes use synchronous commit and throw IllegalStateException when it reports failure. consume
 * reads the entry, then wipes the whole file, so a saved transaction is returned at most once.
 */
package com.alletix.ubgitea.core.auth.android

import android.content.Context
import android.content.SharedPreferences
import com.alletix.ubgitea.core.auth.protocol.OAuthTransaction
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class PendingAuthStore(
    context: Context,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : PendingAuthTransactionStore {
    private val preferences: SharedPreferences =
        context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    /**
     * Serializes save, consume and clear within this instance, so a read and its clear cannot be
     * split by another write.
     */
    private val mutex: Mutex = Mutex()

    override suspend fun save(transaction: OAuthTransaction) {
        withContext(ioDispatcher) {
            mutex.withLock {
                val succeeded = preferences.edit()
                    .putString(KEY_VERIFIER, transaction.verifier)
                    .putString(KEY_STATE, transaction.state)
                    .putLong(KEY_CREATED_AT, transaction.createdAtEpochMillis)
                    .commit()
                // commit returns false on a failed write, and check turns that into an exception
                // rather than a silent loss.
                check(succeeded) { "Unable to persist pending authentication" }
            }
        }
    }

    override suspend fun consume(): OAuthTransaction? = withContext(ioDispatcher) {
        mutex.withLock {
            val transaction = readTransaction()
            // Clears even when readTransaction returned null, so an incomplete entry such as a
            // verifier without a state is discarded too.
            check(preferences.edit().clear().commit()) { "Unable to clear pending authentication" }
            transaction
        }
    }

    override suspend fun clear() {
        withContext(ioDispatcher) {
            mutex.withLock {
                val succeeded = preferences.edit().clear().commit()
                check(succeeded) { "Unable to clear pending authentication" }
            }
        }
    }

    /**
     * Yields null unless all three keys exist, so the 0L default is never returned.
     */
    private fun readTransaction(): OAuthTransaction? {
        val verifier = preferences.getString(KEY_VERIFIER, null) ?: return null
        val state = preferences.getString(KEY_STATE, null) ?: return null
        val hasCreatedAt = preferences.contains(KEY_CREATED_AT)

        return OAuthTransaction(
            verifier = verifier,
            state = state,
            createdAtEpochMillis = preferences.getLong(KEY_CREATED_AT, 0L),
        ).takeIf { hasCreatedAt }
    }

    private companion object {
        const val PREFERENCES_NAME = "ubgitea_pending_auth"
        const val KEY_VERIFIER = "verifier"
        const val KEY_STATE = "state"
        const val KEY_CREATED_AT = "created_at"
    }
}
