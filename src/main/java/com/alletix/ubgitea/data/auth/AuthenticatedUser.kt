/*
 * Identity of the signed-in user; displayName is null when there is no usable full name.
 */
package com.alletix.ubgitea.data.auth

data class AuthenticatedUser(
    val id: Long,
    val login: String,
    val displayName: String?,
)
