/*
 * Reads the file at the target's repository and ref and returns the classifier's result for its
 * content and path.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification

internal suspend fun CodeBrowserViewModel.classifyFile(
    target: CodeBrowserTarget,
    path: RepositoryPath,
): ContentClassification {
    // Fetch errors are not caught here and reach the caller.
    val file = browser.getFile(target.repository, target.ref, path)
    return classifier.classify(file.content, path)
}
