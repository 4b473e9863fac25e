/*
 * Forwards an organization name, which may be null, to RepositoryListViewModel.selectOrganization
 * as a (String?) -> Unit.
 */
package com.alletix.ubgitea

import com.alletix.ubgitea.feature.repositories.RepositoryListViewModel

private class RepositoryListSelectOrganization(
    private val viewModel: RepositoryListViewModel,
) : (String?) -> Unit {
    override fun invoke(organization: String?) {
        viewModel.selectOrganization(organization)
    }
}
