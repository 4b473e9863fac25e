/*
 * Maps a comment summary to its Long id, so the mapping can be passed as a function value.
 */
package com.alletix.ubgitea.feature.workitems

import com.alletix.ubgitea.domain.workitems.CommentSummary

private object IssueDetailCommentIdRef : (CommentSummary) -> Long {
    override fun invoke(summary: CommentSummary): Long = summary.id
}
