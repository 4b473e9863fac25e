/*
 * Owner and name of a repository, each trimmed and required to be non-blank, slash-free and free
 * of control characters.
 */
package com.alletix.ubgitea.domain.model

/**
 * Makes copy as private as the constructor, so no instance bypasses the checks in of.
 */
@ConsistentCopyVisibility
data class RepositoryCoordinates private constructor(
    val owner: String,
    val name: String,
) {
    companion object {
        fun of(owner: String, name: String): RepositoryCoordinates =
            RepositoryCoordinates(
                owner = validatedComponent(owner, "owner"),
                name = validatedComponent(name, "name"),
            )

        private fun validatedComponent(value: String, label: String): String {
            // Trims first: " a " becomes "a", while "  " fails as blank.
            val trimmed = value.trim()
            require(trimmed.isNotEmpty()) { "Repository $label cannot be blank" }
            require('/' !in trimmed) { "Repository $label must be one path component" }
            require(trimmed.all { !it.isISOControl() }) { "Repository $label cannot contain control characters" }
            return trimmed
        }
    }
}
