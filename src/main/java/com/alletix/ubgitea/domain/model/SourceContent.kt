/*
 * Keeps file bytes behind copies made in from and copyBytes, so callers never share the stored
 * array; equality and hash use the contents.
 */
package com.alletix.ubgitea.domain.model

class SourceContent private constructor(
    private val bytes: ByteArray,
) {
    val sizeBytes: Int
        get() = bytes.size

    fun copyBytes(): ByteArray = bytes.copyOf()

    override fun equals(other: Any?): Boolean = other is SourceContent && bytes.contentEquals(other.bytes)

    override fun hashCode(): Int = bytes.contentHashCode()

    companion object {
        fun from(bytes: ByteArray): SourceContent = SourceContent(bytes.copyOf())
    }
}
