/*
 * Wraps a ref name that of checks to be non-blank and free of control characters; surrounding
 * whitespace is kept as given.
 */
package com.alletix.ubgitea.domain.model

@JvmInline
value class RepositoryRef private constructor(val value: String) {
    companion object {
        fun of(value: String): RepositoryRef {
            require(value.isNotBlank()) { "Repository ref cannot be blank" }
            require(value.none(Char::isISOControl)) { "Repository ref cannot contain control characters" }
            return RepositoryRef(value)
        }
    }
}
