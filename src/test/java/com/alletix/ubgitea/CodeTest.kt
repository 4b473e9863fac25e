/*
 * Tests reading a branch's history down to a single file's diff, and comparing two files side by
 * side. Both tests start from openMainBranch, which signs in, opens the repository and its main
 * branch, and waits for the file list. The history test takes its commit from the Git log of this
 * checkout, which the server serves, so it follows whatever was committed last.
 */
package com.alletix.ubgitea

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.alletix.ubgitea.AppHarness.Companion.text
import org.eclipse.jgit.api.Git
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Jobs 4 and 5: a branch's history down to a file's diff, and comparing two files. */
@RunWith(RobolectricTestRunner::class)
class CodeTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Waiting for the protected-branch label confirms the branch list has loaded before "main" is
     * tapped, and waiting for README.md confirms the branch's tree has opened.
     */
    private fun openMainBranch(): AppHarness {
        val app = AppHarness(compose).launch().signIn()
        app.tap("Gitea client for Android")
        app.waitFor(text(R.string.repositories_protected_branch))
        app.tap("main")
        app.waitFor("README.md")
        return app
    }

    @Test
    fun theHistoryOpensTheNewestCommitAndAFileDiff() {
        // The stand-in serves this checkout, so its newest commit heads the history.
        val newest = Git.open(File(".")).use { it.log().setMaxCount(1).call().first().shortMessage }
        val app = openMainBranch()
        app.tap(text(R.string.branchdetail_tab_history))
        app.tap(newest)
        // Any of the three statuses may mark the newest commit's files, depending on what that
        // commit changed.
        val statuses = listOf(R.string.history_status_modified, R.string.history_status_added, R.string.history_status_deleted)
            .map { text(it) }
        app.until("a changed file") { statuses.any(app::shows) }
        // first() picks the first status, in list order, that is on screen.
        app.tap(statuses.first(app::shows))
        // Formatting the position with 1 and an empty name, then trimming, leaves the text before
        // the file name, which waitFor matches as a substring.
        app.waitFor(text(R.string.history_diff_file_position, 1, "").trimEnd())
    }

    @Test
    fun aPinnedFileIsComparedWithAnotherLineByLine() {
        val app = openMainBranch()
        app.tap("README.md")
        app.tap(text(R.string.codeviewer_tool_compare))
        // Pins README.md as the left side before the second file is chosen.
        app.tap(text(R.string.compare_put_left))
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.tap(".gitignore")
        app.tap(text(R.string.codeviewer_tool_compare))
        app.tap(text(R.string.compare_with_pinned, "README.md"))
        app.waitFor("README.md ↔ .gitignore")
        // Swapping sides reverses the title to ".gitignore ↔ README.md".
        app.tap("⇄")
        app.waitFor(".gitignore ↔ README.md")
        // Closing the comparison leaves its screen.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.until("the file viewer again") { !app.shows("↔") }
    }
}
