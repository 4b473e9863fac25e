/*
 * Pairs a file's content with its path, ref and optional media type.
 */
package com.alletix.ubgitea.domain.model

data class SourceFile(
    val path: RepositoryPath,
    val ref: RepositoryRef,
    val content: SourceContent,
    val mediaType: String?,
)
