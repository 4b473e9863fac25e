/*
 * Writes a TokenSet to bytes and reads it back. The layout is the access token, then a presence
 * flag and a value for the refresh token, then a flag and a value for the expiry, and decode must
 * read in exactly that order.
 */
package com.alletix.ubgitea.data.auth

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

class TokenCodec {
    /**
     * writeUTF throws for strings whose modified UTF-8 form is longer than 65535 bytes.
     */
    fun encode(tokens: TokenSet): ByteArray = ByteArrayOutputStream().use { buffer ->
        DataOutputStream(buffer).use { stream ->
            stream.writeUTF(tokens.accessToken)
            stream.writeBoolean(tokens.refreshToken != null)
            tokens.refreshToken?.let(stream::writeUTF)
            stream.writeBoolean(tokens.expiresAtEpochMillis != null)
            tokens.expiresAtEpochMillis?.let(stream::writeLong)
        }
        buffer.toByteArray()
    }

    fun decode(bytes: ByteArray): TokenSet = DataInputStream(ByteArrayInputStream(bytes)).use { stream ->
        val accessToken = stream.readUTF()
        val refreshToken = if (stream.readBoolean()) stream.readUTF() else null
        val expiresAt = if (stream.readBoolean()) stream.readLong() else null
        // Leftover bytes after the expected fields are rejected with IllegalArgumentException.
        require(stream.available() == 0) { "Unexpected token payload" }
        TokenSet(accessToken, refreshToken, expiresAt)
    }
}
