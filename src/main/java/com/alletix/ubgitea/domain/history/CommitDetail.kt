/*
 * Pairs a CommitSummary with the FileChange entries listed for that commit.
 */
package com.alletix.ubgitea.domain.history

import com.alletix.ubgitea.domain.model.CommitSummary

data class CommitDetail(
    val summary: CommitSummary,
    val files: List<FileChange>,
)
