/*
 * The kind of Git reference being browsed: branch, tag or commit.
 */
package com.alletix.ubgitea.feature.codebrowser

enum class CodeReferenceKind { BRANCH, TAG, COMMIT }
