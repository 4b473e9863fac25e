/*
 * Holds the branch, commit id and commit time that GetLatestPushUseCase selected.
 */
package com.alletix.ubgitea.domain.usecase

import com.alletix.ubgitea.domain.model.RepositoryRef

data class LatestPush(
  val branch: RepositoryRef,
  val commitId: String,
  val epochMillis: Long,
)
