/*
 * Runs countAssigned for the owner through tolerated, exposing a nullable count.
 */
package com.alletix.ubgitea.feature.home

internal suspend fun HomeViewModel.assignedCountTolerated(owner: String): Int? = tolerated { countAssigned(owner) }
