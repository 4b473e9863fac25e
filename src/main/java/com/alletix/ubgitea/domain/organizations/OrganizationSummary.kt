/*
 * An organization's name plus a display name that may be null.
 */
package com.alletix.ubgitea.domain.organizations

data class OrganizationSummary(
    val name: String,
    val displayName: String?,
)
