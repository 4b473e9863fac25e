package com.alletix.ubgitea.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

/**
 * Reading value during composition subscribes the caller to this state, so later writes trigger
 * recomposition.
 */
private fun loopValue(state: State<Float>): Float = state.value

private fun isRefreshingValue(state: State<Boolean>): Boolean = state.value

private fun setPopScaleValue(state: MutableState<Any?>, value: Any?) {
    state.value = value
}

private fun isSelectedValue(state: State<Boolean>): Boolean = state.value

private fun pushedScaleValue(state: State<Float>): Float = state.value

private fun pushedVisibleValue(state: State<Boolean>): Boolean = state.value

internal fun isOverlayVisible(state: State<Boolean>): Boolean = state.value

/**
 * Float multiplication is commutative, so swapping operands gives the same scale.
 */
private fun scaleProduct(a: Float, b: Float): Float = b * a
