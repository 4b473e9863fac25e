/*
 * Lists the OAuth scopes the client can ask for. wireValue is the string sent to the server, and
 * isReadOnly is the flag that OAuthClientConfig's scope check reads.
 */
package com.alletix.ubgitea.core.auth.protocol

enum class OAuthScope(
    val wireValue: String,
    val isReadOnly: Boolean,
) {
    READ_USER(
        wireValue = "read:user",
        isReadOnly = true,
    ),
    READ_REPOSITORY(
        wireValue = "read:repository",
        isReadOnly = true,
    ),
    READ_ORGANIZATION(
        wireValue = "read:organization",
        isReadOnly = true,
    ),
    READ_ISSUE(
        wireValue = "read:issue",
        isReadOnly = true,
    ),
    READ_NOTIFICATION(
        wireValue = "read:notification",
        isReadOnly = true,
    ),

    // Narrow write exceptions for starring; these are the only write scopes
    // OAuthClientConfig accepts.
    WRITE_USER(
        wireValue = "write:user",
        isReadOnly = false,
    ),
    WRITE_REPOSITORY(
        wireValue = "write:repository",
        isReadOnly = false,
    ),
    /**
     * isReadOnly is false here and this scope is not one of the two write scopes that check
     * admits, so any config requesting it fails to construct.
     */
    WRITE_ORGANIZATION(
        wireValue = "write:organization",
        isReadOnly = false,
    ),
}
