/*
 * Runs one favorite toggle for a repository row, then brings the view model's caches in line with
 * the result. A row already starred this session is unstarred; otherwise ALL mode stars it, while
 * any other mode unstars it and drops the row. Each success path updates the starred-coordinates
 * cache, the cached star counts and the cached favorites snapshot. Failures either clear the
 * session on expired authentication or mark the row Failed, and the in-flight entry for the
 * coordinates is removed at the end in every case.
 */
package com.alletix.ubgitea.feature.repositories

import com.alletix.ubgitea.core.network.ApiFailure
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

private class ToggleFavoriteAction(
    private val alreadyStarredThisSession: Boolean,
    private val viewModel: RepositoryListViewModel,
    private val repository: RepositoryRowUiModel,
    private val mode: RepositoryListMode,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            if (alreadyStarredThisSession) {
                viewModel.favoritesApi.unstar(repository.coordinates)
                viewModel.starredCoordinatesCache = viewModel.starredCoordinatesCache?.minus(repository.coordinates)
                viewModel.adjustCachedStarCounts(repository.coordinates, -1)
                viewModel.removeFromCachedSnapshot(
                    RepositoryListMode.FAVORITES,
                    null,
                    repository.coordinates,
                )
            } else {
                if (mode == RepositoryListMode.ALL) {
                    viewModel.favoritesApi.star(repository.coordinates)
                    viewModel.starredCoordinatesCache = viewModel.starredCoordinatesCache?.plus(repository.coordinates)
                    viewModel.adjustCachedStarCounts(repository.coordinates, +1)
                    // The cached favorites snapshot lacks the newly starred repository, so it is
                    // dropped for reloading rather than patched like the unstar paths do.
                    viewModel.repositorySnapshots.remove(RepositorySnapshotKey(RepositoryListMode.FAVORITES, null))
                } else {
                    // Outside ALL mode the row is unstarred even when it is not marked as starred
                    // this session, and it is removed from the visible list.
                    viewModel.favoritesApi.unstar(repository.coordinates)
                    viewModel.removeRow(repository.coordinates)
                    viewModel.starredCoordinatesCache = viewModel.starredCoordinatesCache?.minus(repository.coordinates)
                    viewModel.adjustCachedStarCounts(repository.coordinates, -1)
                    viewModel.removeFromCachedSnapshot(
                        RepositoryListMode.FAVORITES,
                        null,
                        repository.coordinates,
                    )
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops without the row being marked Failed.
            throw e
        } catch (error: Throwable) {
            if (error is ApiFailure.AuthenticationExpired) {
                viewModel.clearSessionOnAuthenticationExpired()
            } else {
                if (mode == RepositoryListMode.ALL) {
                    // Revert the optimistic star count change
                    viewModel.updateRow(repository.coordinates) { current ->
                        current.copy(
                            starsCount = if (alreadyStarredThisSession) {
                                // A failed unstar adds the star back; a failed star subtracts one,
                                // clamped so a count of 0 stays 0 instead of becoming -1.
                                current.starsCount + 1
                            } else {
                                (current.starsCount - 1).coerceAtLeast(0)
                            },
                            favoriteAction = FavoriteActionUiState.Failed,
                        )
                    }
                } else {
                    viewModel.updateRow(repository.coordinates) { current ->
                        current.copy(
                            favoriteAction = FavoriteActionUiState.Failed,
                        )
                    }
                }
            }
        } finally {
            // Runs on success, failure and cancellation alike, so the in-flight entry for these
            // coordinates is always cleared.
            viewModel.favoriteRequestsInFlight.remove(repository.coordinates)
        }
    }
}
