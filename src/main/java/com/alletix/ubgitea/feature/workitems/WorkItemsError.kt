/*
 * Lists the failure kinds the work items feature reports, from offline to server errors.
 */
package com.alletix.ubgitea.feature.workitems

enum class WorkItemsError {
    OFFLINE,
    AUTHENTICATION_EXPIRED,
    PERMISSION_DENIED,
    NOT_FOUND,
    UNPROCESSABLE,
    SERVER
}
