/*
 * Checks that the diff screen's Next change button moves to each change in turn. The patch has
 * three one-line replacements with 60 context lines between each pair, so the later changes sit
 * far down the list. The UI state is built by hand from the parsed patch, and after each click the
 * test asserts that the next added line is displayed.
 */
package com.alletix.ubgitea.feature.history

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.alletix.ubgitea.domain.history.CommitDetail
import com.alletix.ubgitea.domain.history.FileChange
import com.alletix.ubgitea.domain.history.FileChangeStatus
import com.alletix.ubgitea.domain.history.UnifiedDiffParser
import com.alletix.ubgitea.domain.model.CommitSummary
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.ui.theme.UBGiteaTheme
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileDiffScreenTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun nextChangeStepsThroughEachChangeInTurn() {
        // 60 context lines, each starting with the space that marks an unchanged line in a unified
        // diff.
        val context = (1..60).joinToString("") { " line $it\n" }
        // The count of 123 in the header equals 3 changed lines plus two runs of 60 context lines,
        // on each side.
        val patch = "diff --git a/a.txt b/a.txt\n--- a/a.txt\n+++ b/a.txt\n@@ -1,123 +1,123 @@\n" +
            "-old one\n+new one\n$context-old two\n+new two\n$context-old three\n+new three\n"
        val file = FileChange("a.txt", null, FileChangeStatus.MODIFIED)
        val commit = CommitSummary("c0ffee1234", "c0ffee1", "Edit a", "Alice", 0)
        // State is assembled directly from a loaded patch and the selected file's rows and entries
        // parsed from it, so no view model is involved.
        val state = HistoryUiState.CommitDetailContent(
            HistoryTarget(RepositoryCoordinates.of("team", "app"), RepositoryRef.of("main")),
            commit,
            CommitDetail(commit, listOf(file)),
            PatchUiState.Loaded(patch, isTruncated = false),
            HistoryUiState.SelectedFileDiff(
                file, UnifiedDiffParser.parseFile(patch, file.path), false, UnifiedDiffParser.parseFileEntries(patch, file.path),
            ),
        )
        // The 14 and the two empty callbacks are passed as given. The test uses only the Next
        // change button.
        compose.setContent { UBGiteaTheme(darkTheme = false) { FileDiffScreen(state, 14, {}, {}) } }

        compose.onNodeWithText("Next change").performClick()
        compose.onNodeWithText("new two").assertIsDisplayed()
        compose.onNodeWithText("Next change").performClick()
        compose.onNodeWithText("new three").assertIsDisplayed()
    }
}
