package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.alletix.ubgitea.feature.codebrowser.CodeReferenceKind
import com.alletix.ubgitea.feature.repositories.ReferenceKind
import com.alletix.ubgitea.feature.repositories.RepositoryListScreen
import com.alletix.ubgitea.feature.repositories.RepositoryListUiState
import com.alletix.ubgitea.feature.repositories.RepositoryRowUiModel
import com.alletix.ubgitea.ui.navigation.Route

class MainActivity : ComponentActivity() {

    @Composable
    private fun repositoryListContent(
        title: String,
        onBack: () -> Unit,
        backStack: MutableState<List<Route>>,
        uiState: State<RepositoryListUiState>,
    ) {
        // Reading the value here makes this composable recompose whenever the state changes, and
        // every child below sees the same snapshot.
        val state = uiState.value
        // With no keys, remember keeps the first bound reference for the life of this composition.
        // The screen then gets the same lambda on every recomposition.
        val refresh = remember { viewModel::refresh }
        val loadMore = remember { viewModel::loadMore }
        val retry = remember { viewModel::retry }
        val updateSearchQuery = remember { viewModel::updateSearchQuery }
        // Selecting a branch or tag opens its detail screen on top of the back stack.
        val selectReference = remember(this, backStack) {
            { repository: RepositoryRowUiModel, name: String, kind: ReferenceKind ->
                viewModel.selectReference(name, kind)
                // Any kind other than BRANCH maps to TAG. The route carries the enum name as a
                // string.
                val codeKind = if (kind == ReferenceKind.BRANCH) CodeReferenceKind.BRANCH else CodeReferenceKind.TAG
                push(
                    backStack,
                    Route.BranchDetail(
                        repository.coordinates.owner,
                        repository.coordinates.name,
                        codeKind.name,
                        name,
                    ),
                )
            }
        }
        val clearSearch = remember { viewModel::clearSearch }
        val dismissError = remember { viewModel::dismissError }
        val toggleSortOrder = remember { viewModel::toggleSortOrder }
        val showOwnedRepositories = remember { viewModel::showOwnedRepositories }
        val showStarredRepositories = remember { viewModel::showStarredRepositories }
        val selectView = remember { viewModel::selectView }
        val toggleStar = remember { viewModel::toggleStar }
        val dismissReferencePicker = remember { viewModel::dismissReferencePicker }
        val clearReferenceSelection = remember { viewModel::clearReferenceSelection }
        // Keyed on backStack, so a new back stack state rebuilds the lambda instead of pushing
        // onto the old list.
        val openWorkItems = remember(backStack) {
            { repository: RepositoryRowUiModel ->
                push(backStack, Route.WorkItems(repository.coordinates.owner, repository.coordinates.name))
            }
        }
        val loadReferences = remember { viewModel::loadReferences }
        val openSettings = remember(backStack) {
            { push(backStack, Route.Settings) }
        }
        // Arguments are positional, so this order must match the parameter order of
        // RepositoryListScreen.
        RepositoryListScreen(
            state,
            title,
            refresh,
            loadMore,
            retry,
            onBack,
            updateSearchQuery,
            selectReference,
            clearSearch,
            dismissError,
            toggleSortOrder,
            showOwnedRepositories,
            showStarredRepositories,
            selectView,
            toggleStar,
            dismissReferencePicker,
            clearReferenceSelection,
            openWorkItems,
            loadReferences,
            openSettings,
        )
    }

    // Stores the given value together with the current flag state in the first slot of each array.
    private fun updateIntAndFlag(values: IntArray, intValue: Int, flags: BooleanArray, flagState: MutableState<Boolean>) {
        // Both arrays must have at least one element, or this throws
        // ArrayIndexOutOfBoundsException.
        values[0] = intValue
        flags[0] = flagState.value
    }
}
