/*
 * Suspending contract to save an OAuth transaction, consume it (or null), and clear it.
 */
package com.alletix.ubgitea.core.auth.android

import com.alletix.ubgitea.core.auth.protocol.OAuthTransaction

interface PendingAuthTransactionStore {
    suspend fun save(transaction: OAuthTransaction)
    suspend fun consume(): OAuthTransaction?
    suspend fun clear()
}
