/*
 * Closed set of kinds a repository tree entry is classified as.
 */
package com.alletix.ubgitea.domain.model

enum class TreeEntryType {
    DIRECTORY,
    FILE,
    SYMLINK,
    SUBMODULE,
}
