/*
 * Turns branch and tag summaries into row models and moves the selection between them. In both
 * lists, when several items share a name only the first is kept, in its original order. Only
 * branches can come out protected or start selected. select rebuilds both lists together, so
 * choosing a row of one kind clears every row of the other kind.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.domain.model.BranchSummary
import com.alletix.ubgitea.domain.model.TagSummary

internal object RepositoryReferencePresenter {
    /**
     * If defaultBranch is null or matches no item, every branch row starts unselected.
     */
    fun branches(
        items: List<BranchSummary>,
        defaultBranch: String?,
    ): List<ReferenceRowUiModel> = items.distinctBy { it.name.value }.map {
        ReferenceRowUiModel(
            name = it.name.value,
            commitId = it.commitId,
            kind = ReferenceKind.BRANCH,
            isProtected = it.isProtected,
            // The default branch starts out as the selected reference.
            isSelected = it.name.value == defaultBranch,
            commitAtEpochMillis = it.commitAtEpochMillis,
        )
    }

    fun tags(items: List<TagSummary>): List<ReferenceRowUiModel> = items.distinctBy { it.name.value }.map {
        ReferenceRowUiModel(
            name = it.name.value,
            commitId = it.commitId,
            kind = ReferenceKind.TAG,
            isProtected = false,
            isSelected = false,
            commitAtEpochMillis = it.commitAtEpochMillis,
        )
    }

    fun select(
        branches: List<ReferenceRowUiModel>,
        tags: List<ReferenceRowUiModel>,
        name: String,
        kind: ReferenceKind,
    ): Pair<List<ReferenceRowUiModel>, List<ReferenceRowUiModel>> = branches.map {
        // Selecting branch "main" still clears a tag also named "main", because the kind must
        // match as well as the name.
        it.copy(isSelected = kind == ReferenceKind.BRANCH && it.name == name)
    } to tags.map {
        it.copy(isSelected = kind == ReferenceKind.TAG && it.name == name)
    }
}
