/*
 * Fetches a file from the same repository and ref as the currently displayed file, then classifies
 * its content together with its path.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification

/**
 * Gets and classifies a counterpart file.
 */
internal suspend fun CodeBrowserViewModel.classifyCounterpart(
    current: CodeBrowserUiState.File,
    path: RepositoryPath,
): ContentClassification {
    val file = browser.getFile(current.target.repository, current.target.ref, path)
    // Failures from getFile or classify are not caught here and reach the caller.
    return classifier.classify(file.content, path)
}
