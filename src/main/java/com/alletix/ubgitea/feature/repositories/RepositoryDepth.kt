/*
 * File-private enum with two levels: the list and its references.
 */
package com.alletix.ubgitea.feature.repositories

private enum class RepositoryDepth { LIST, REFERENCES }
