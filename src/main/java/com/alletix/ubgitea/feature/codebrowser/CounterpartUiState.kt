/*
 * Load state of a counterpart's content: not yet loaded, loading, failed, or loaded with its
 * ContentClassification.
 */
package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification

sealed interface CounterpartUiState {
    data object NotLoaded : CounterpartUiState

    data object Loading : CounterpartUiState

    data object Failed : CounterpartUiState

    data class Loaded(val content: ContentClassification) : CounterpartUiState
}
