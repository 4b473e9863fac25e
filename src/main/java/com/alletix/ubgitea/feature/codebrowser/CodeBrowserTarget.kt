package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryRef

/**
 * Private constructor: code outside this class cannot call it directly.
 */
data class CodeBrowserTarget private constructor(
    val repository: RepositoryCoordinates,
    val ref: RepositoryRef,
    val kind: CodeReferenceKind,
)
