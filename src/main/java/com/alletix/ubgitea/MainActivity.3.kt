package com.alletix.ubgitea

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import com.alletix.ubgitea.domain.model.RepositoryCoordinates
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.RepositoryRef
import com.alletix.ubgitea.feature.codebrowser.CodeBrowserTarget
import com.alletix.ubgitea.feature.codebrowser.CodeReferenceKind
import com.alletix.ubgitea.feature.compare.SavedCodeTab
import com.alletix.ubgitea.ui.navigation.Route
import com.alletix.ubgitea.ui.shell.AppTab

class MainActivity : ComponentActivity() {
    private fun selectTab(
        routesState: MutableState<List<Route>>,
        tab: AppTab
    ) {
        // Replaces the whole stack with the tab's root, which drops every screen opened under the
        // previous tab.
        setRoutes(routesState, listOf(tab.route))
    }

    private fun readRoutes(state: MutableState<List<Route>>): List<Route> = state.value

    private fun pushRoute(routesState: MutableState<List<Route>>, route: Route) {
        // The + operator builds a new list, so the state always receives a new value rather than
        // an in-place change.
        setRoutes(routesState, readRoutes(routesState) + route)
    }

    // Drops the top route; falls back to Home when the stack would become empty.
    private fun popRouteStack(routesState: MutableState<List<Route>>) {
        val remaining = readRoutes(routesState).dropLast(1)
        setRoutes(routesState, remaining.ifEmpty { listOf(Route.Home) })
    }

    private fun readDrawerOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeDrawerOpen(state: MutableState<Boolean>, open: Boolean) {
        state.value = open
    }

    private fun readText(state: MutableState<String>): String = state.value

    private fun closeFeatures() {
        codeBrowserViewModel.close()
        historyViewModel.close()
        workItemsViewModel.close()
        notificationsViewModel.close()
        // Closing alone leaves the unread count set, so it is cleared separately.
        notificationsViewModel.clearUnreadCount()
        homeViewModel.close()
        workViewModel.close()
    }

    private fun readDrawerLoading(state: MutableState<Boolean>): Boolean = state.value

    private fun writeDrawerLoading(state: MutableState<Boolean>, loading: Boolean) {
        state.value = loading
    }

    private fun openSavedBranch(
        current: Route?,
        routesState: MutableState<List<Route>>,
        tab: SavedCodeTab
    ) {
        // CodeReferenceKind.valueOf throws IllegalArgumentException unless tab.refKind exactly
        // matches a constant name. It runs before the same-branch check, so it applies on every
        // call.
        val reference = CodeBrowserTarget(
            coords = RepositoryCoordinates.of(tab.owner, tab.name),
            ref = RepositoryRef.of(tab.ref),
            refKind = CodeReferenceKind.valueOf(tab.refKind)
        )
        val route = Route.BranchDetail(tab.owner, tab.name, tab.refKind, tab.ref, tab.path)
        // The same branch is already shown: only open the file in it.
        (current as? Route.BranchDetail)
            .takeIf { selected ->
                selected != null &&
                    selected.owner == tab.owner &&
                    selected.name == tab.name &&
                    selected.refKind == tab.refKind &&
                    selected.ref == tab.ref
            }
            ?.let {
                codeBrowserViewModel.openFile(reference, RepositoryPath.of(tab.path))
                return
            }
        // A different branch is on top, so its code-browser and history state is closed and its
        // route is replaced rather than stacked. Back then never walks through each branch opened
        // from saved tabs.
        if (current is Route.BranchDetail) {
            codeBrowserViewModel.close()
            historyViewModel.close()
            setRoutes(routesState, readRoutes(routesState).dropLast(1) + route)
        } else {
            pushRoute(routesState, route)
        }
    }

}
