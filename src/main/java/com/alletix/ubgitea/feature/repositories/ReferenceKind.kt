/*
 * Marks whether a listed reference is a branch or tag.
 */
package com.alletix.ubgitea.feature.repositories

enum class ReferenceKind {
    BRANCH,
    TAG,
}
