/*
 * Lazily creates one token vault and one refreshing token provider for the whole process, the
 * provider built over that same vault, and returns the cached instances on every later call.
 */
package com.alletix.ubgitea.core.auth.android

import android.content.Context
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.data.auth.AuthApi
import com.alletix.ubgitea.data.auth.TokenVault

/**
 * The process-wide session: one token vault and one [RefreshingTokenProvider] over it, so every
 * screen queues behind the same refresh lock.
 */
object AuthSession {
    @Volatile
    private var vaultInstance: TokenVault? = null

    @Volatile
    private var providerInstance: RefreshingTokenProvider? = null

    fun tokenVault(context: Context): TokenVault {
        // Lock-free fast path; the check is repeated inside the lock so two racing callers still
        // build only one instance.
        vaultInstance?.let { return it }
        return synchronized(this) {
            // Only the application context is kept, and the context passed on any later call is
            // ignored.
            vaultInstance ?: SharedPreferencesTokenVault(context.applicationContext).also { vaultInstance = it }
        }
    }

    fun tokenProvider(context: Context): RefreshingTokenProvider {
        providerInstance?.let { return it }
        return synchronized(this) {
            providerInstance ?: RefreshingTokenProvider(
                tokenVault = tokenVault(context),
                gateway = AuthApi(UBGiteaOAuthDefaults.config, OkHttpTransport()),
            ).also { providerInstance = it }
        }
    }
}
