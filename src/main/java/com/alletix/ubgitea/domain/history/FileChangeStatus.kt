/*
 * Lists the five kinds of change a FileChange status can take.
 */
package com.alletix.ubgitea.domain.history

enum class FileChangeStatus {
    ADDED, MODIFIED, DELETED, RENAMED, OTHER,
}
