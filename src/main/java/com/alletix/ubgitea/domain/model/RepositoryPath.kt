/*
 * Wraps a slash-separated repository path that can only be built through of, so each instance
 * holds a value with no leading or trailing slash; the empty value is the shared root.
 */
package com.alletix.ubgitea.domain.model

@JvmInline
value class RepositoryPath private constructor(val value: String) {
    val isRoot: Boolean
        get() = value.isEmpty()

    companion object {
        val root: RepositoryPath = RepositoryPath("")

        // Strips leading/trailing slashes and rejects control characters and empty or traversal segments.
        fun of(value: String): RepositoryPath {
            val normalized = value.trim('/')
            // Input made only of slashes, such as "///", also becomes root, and "/src/main/"
            // becomes "src/main".
            if (normalized.isEmpty()) return root
            require(normalized.none(Char::isISOControl)) { "Repository path cannot contain control characters" }
            normalized.split('/').forEach { segment ->
                require(segment.isNotEmpty() && segment != "." && segment != "..") {
                    "Repository path cannot contain empty or traversal segments"
                }
            }
            return RepositoryPath(normalized)
        }
    }
}
