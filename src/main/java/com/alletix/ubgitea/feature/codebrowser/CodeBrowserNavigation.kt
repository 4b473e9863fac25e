/*
 * Derives code-browser navigation paths by splitting a repository path's value on slashes, giving
 * its parent and its breadcrumb trail.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath

object CodeBrowserNavigation {
    fun parent(path: RepositoryPath): RepositoryPath =
        RepositoryPath.of(path.value.substringBeforeLast('/', missingDelimiterValue = ""))

    fun breadcrumbs(path: RepositoryPath): List<RepositoryPath> =
        if (path.isRoot) {
            listOf(RepositoryPath.root)
        } else {
            val parts = path.value.split('/')
            // Each breadcrumb joins one more leading segment: "a/b/c" yields root, "a", "a/b",
            // then "a/b/c".
            listOf(RepositoryPath.root) + parts.indices.map { index -> RepositoryPath.of(parts.take(index + 1).joinToString("/")) }
        }
}
