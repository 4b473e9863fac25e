package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryRef

/** The repository and ref that the code browser shows. */
data class CodeBrowserTarget(
    val repository: RepositoryCoordinates,
    val ref: RepositoryRef,
    val kind: CodeReferenceKind,
)
