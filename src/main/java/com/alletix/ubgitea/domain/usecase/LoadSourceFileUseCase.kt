/*
 * Loads a single file at a given ref, refusing the repository root before asking the repository
 * browser for its content.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.domain.model.SourceFile
import com.alletix.ubgitea.domain.repository.GiteaRepositoryBrowser

class LoadSourceFileUseCase(
    private val repositoryBrowser: GiteaRepositoryBrowser,
) {
    suspend operator fun invoke(
        repository: RepositoryCoordinates,
        ref: RepositoryRef,
        path: RepositoryPath,
    ): SourceFile {
        // The root is a directory rather than a file, so this throws IllegalArgumentException and
        // getFile is never called.
        require(!path.isRoot) { "A source file path cannot be the repository root" }
        return repositoryBrowser.getFile(repository, ref, path)
    }
}
