/*
 * Records whether a history error happened while loading the list or a detail.
 */
package com.alletix.ubgitea.feature.history

enum class HistoryErrorContext {
    LIST,
    DETAIL
}
