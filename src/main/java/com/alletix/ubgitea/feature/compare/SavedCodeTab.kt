/*
 * Turns a saved workbench entry into one string and back. encode joins the five identity fields
 * with a single control character, and decodeOrNull splits on that character.
 */
package com.alletix.ubgitea.feature.compare

/**
 * A saved workbench entry. It stores the file identity (repository, ref and
 * path), not the file text.
 */
internal data class SavedCodeTab(
    val owner: String,
    val name: String,
    val refKind: String,
    val ref: String,
    val path: String,
) {
    /**
     * A path with no slash yields the whole path.
     */
    val fileName: String get() = path.substringAfterLast('/')

    fun encode(): String = listOf(owner, name, refKind, ref, path)
        .joinToString(SEPARATOR)

    companion object {
        const val MAX_TABS = 5
        private const val SEPARATOR = "\u001F"

        fun decodeOrNull(encoded: String): SavedCodeTab? {
            val fields = encoded.split(SEPARATOR)
            // Anything other than exactly five non-empty fields returns null.
            if (fields.size != 5 || fields.any { it.isEmpty() }) return null
            return SavedCodeTab(
                owner = fields[0],
                name = fields[1],
                refKind = fields[2],
                ref = fields[3],
                path = fields[4],
            )
        }
    }
}
