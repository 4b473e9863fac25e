/*
 * Shared pagination check that each single-page use case calls first.
 */
package com.alletix.ubgitea.domain.usecase

internal fun validatePagination(page: Int, pageSize: Int) {
    require(page > 0) { "Page must be positive" }
    require(pageSize in 1..100) { "Page size must be between 1 and 100" }
}
