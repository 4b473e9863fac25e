/*
 * An author is either Known by login, with an optional display name, or Unavailable.
 */
package com.alletix.ubgitea.domain.workitems

sealed interface WorkItemAuthor {
    data class Known(
        val login: String,
        val displayName: String?,
    ) : WorkItemAuthor

    data object Unavailable : WorkItemAuthor
}
