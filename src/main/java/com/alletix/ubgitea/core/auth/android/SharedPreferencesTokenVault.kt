/*
 * Persists the whole token set as one Base64 string under a single preferences key: store
 * overwrites it, read decodes it and clear removes it.
 */
package com.alletix.ubgitea.core.auth.android

import android.content.Context
import android.util.Base64
import com.alletix.ubgitea.data.auth.TokenCodec
import com.alletix.ubgitea.data.auth.TokenSet
import com.alletix.ubgitea.data.auth.TokenVault

/**
 * Keeps TokenCodec's bytes, Base64-encoded, in the app's private SharedPreferences.
 */
class SharedPreferencesTokenVault(
    context: Context,
    private val codec: TokenCodec = TokenCodec(),
) : TokenVault {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    override suspend fun store(tokens: TokenSet) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read that follows already sees the new tokens.
        preferences.edit()
            .putString(KEY_TOKENS, Base64.encodeToString(codec.encode(tokens), Base64.NO_WRAP))
            .apply()
    }

    /**
     * A missing key yields null; NO_WRAP matches the flag used when storing.
     */
    override suspend fun read(): TokenSet? =
        preferences.getString(KEY_TOKENS, null)?.let { codec.decode(Base64.decode(it, Base64.NO_WRAP)) }

    override suspend fun clear() {
        preferences.edit().remove(KEY_TOKENS).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "ubgitea_tokens"
        const val KEY_TOKENS = "tokens"
    }
}
