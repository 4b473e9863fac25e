package com.alletix.ubgitea.feature.notifications

import android.app.Application
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.alletix.ubgitea.core.auth.android.AuthSession
import com.alletix.ubgitea.core.auth.protocol.UBGiteaOAuthDefaults
import com.alletix.ubgitea.core.network.OkHttpTransport
import com.alletix.ubgitea.core.settings.AppSettingsSession
import com.alletix.ubgitea.data.notifications.GiteaNotificationsApi
import com.alletix.ubgitea.domain.notifications.NotificationsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class NotificationsViewModel(
    private val repository: NotificationsRepository,
) : ViewModel() {
    private val mutableState = MutableStateFlow<NotificationsUiState>(NotificationsUiState.Idle)

    val state: StateFlow<NotificationsUiState> = mutableState.asStateFlow()

    private val mutableUnreadCount = MutableStateFlow<Int?>(null)

    val unreadCount: StateFlow<Int?> = mutableUnreadCount.asStateFlow()

    fun refreshUnreadCount() {
        viewModelScope.launch {
            try {
                val count = repository.countUnread() ?: return@launch
                mutableUnreadCount.value = count
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
            }
        }
    }

    private var operation: Job? = null

    fun open() {
        loadPage(page = 1, unreadOnly = true)
    }

    fun showUnreadOnly() {
        loadPage(page = 1, unreadOnly = true)
    }

    fun showAll() {
        loadPage(page = 1, unreadOnly = false)
    }

    fun nextPage() {
        val current = mutableState.value as? NotificationsUiState.Content ?: return
        if (!current.hasNextPage) return
        loadPage(current.page + 1, current.unreadOnly)
    }

    fun previousPage() {
        val current = mutableState.value as? NotificationsUiState.Content ?: return
        if (current.page <= 1) return
        loadPage(current.page - 1, current.unreadOnly)
    }

    fun retry() {
        val unreadOnly = when (val current = mutableState.value) {
            is NotificationsUiState.Content -> current.unreadOnly
            is NotificationsUiState.Empty -> current.unreadOnly
            is NotificationsUiState.Error -> current.unreadOnly
            else -> true
        }
        loadPage(1, unreadOnly)
    }

    fun close() {
        operation?.cancel()
        mutableState.value = NotificationsUiState.Idle
    }

    fun clearUnreadCount() {
        mutableUnreadCount.value = null
    }

    private fun loadPage(
        page: Int,
        unreadOnly: Boolean,
    ) {
        operation?.cancel()
        mutableState.value = NotificationsUiState.Loading
        operation = viewModelScope.launch {
            try {
                val currentPage = repository.listNotifications(page, PAGE_SIZE, unreadOnly)
                mutableState.value = if (currentPage.items.isEmpty() && page == 1) {
                    NotificationsUiState.Empty(unreadOnly)
                } else {
                    NotificationsUiState.Content(
                        items = currentPage.items,
                        page = page,
                        hasNextPage = currentPage.nextPage != null,
                        unreadOnly = unreadOnly,
                    )
                }
            } catch (error: Throwable) {
                if (error is CancellationException) throw error
                mutableState.value = NotificationsUiState.Error(
                    type = error.toNotificationsError(),
                    unreadOnly = unreadOnly,
                )
            }
        }
    }

    private companion object {
        const val PAGE_SIZE = 20
    }

    class Factory(
        private val application: Application,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            require(modelClass.isAssignableFrom(NotificationsViewModel::class.java))
            val tokenProvider = AuthSession.tokenProvider(application)
            val api = GiteaNotificationsApi(
                config = UBGiteaOAuthDefaults.config,
                transport = OkHttpTransport(),
                tokenProvider = tokenProvider,
                isReactiveRetryEnabled = {
                    AppSettingsSession.store(application).isReactiveAuthRetryEnabled()
                },
            )
            return NotificationsViewModel(api) as T
        }
    }
}
