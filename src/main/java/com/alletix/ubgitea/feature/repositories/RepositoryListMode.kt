/*
 * Chooses whether the repository list shows all repositories or favorites.
 */
package com.alletix.ubgitea.feature.repositories

enum class RepositoryListMode { ALL, FAVORITES }
