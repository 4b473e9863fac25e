/*
 * Converts routes to single strings and back, so that a navigation stack can be stored as plain
 * text. Encode writes a type tag followed by the route's fields, joined by one separator
 * character. Decode splits on that separator and picks the route by the first field. It then
 * checks the field count and the number format, and returns null for anything it cannot rebuild.
 * Compare is encoded but never decoded, so it does not survive a round trip.
 */
package com.alletix.ubgitea.ui.navigation

object RouteEncoding {
    /**
     * Field values must not contain this character, or decode sees a different field count and
     * rejects or misreads the route.
     */
    private const val FIELD_SEPARATOR = '\u001F'
    private const val TYPE_HOME = "home"
    private const val TYPE_REPOSITORIES = "repositories"
    private const val TYPE_WORK = "work"
    private const val TYPE_NOTIFICATIONS = "notifications"
    private const val TYPE_SETTINGS = "settings"
    private const val TYPE_COMPARE = "compare"
    private const val TYPE_BRANCH_DETAIL = "branchDetail"
    private const val TYPE_WORK_ITEM_ISSUE = "issue"
    private const val TYPE_WORK_ITEM_PULL_REQUEST = "pull"
    private const val TYPE_WORK_ITEMS = "workItems"

    /**
     * Optional fields are appended only when present, so the field count tells decode which shape
     * was written: BranchDetail gives 5 fields, or 6 with a path, and WorkItems gives 3, or 5 with
     * a number.
     */
    fun encode(route: Route): String =
        when (route) {
            Route.Home -> TYPE_HOME
            Route.Repositories -> TYPE_REPOSITORIES
            Route.Work -> TYPE_WORK
            is Route.BranchDetail ->
                if (route.path == null) {
                    join(TYPE_BRANCH_DETAIL, route.owner, route.name, route.refKind, route.ref)
                } else {
                    // An empty but non-null path still adds a trailing sixth field, which decodes
                    // back to "" rather than null.
                    join(
                        TYPE_BRANCH_DETAIL,
                        route.owner,
                        route.name,
                        route.refKind,
                        route.ref,
                        route.path,
                    )
                }
            is Route.WorkItems ->
                if (route.number == null) {
                    // Without a number, isPullRequest is not written, so WorkItems(owner, name,
                    // null, true) decodes with isPullRequest false.
                    join(TYPE_WORK_ITEMS, route.owner, route.name)
                } else {
                    join(
                        TYPE_WORK_ITEMS,
                        route.owner,
                        route.name,
                        if (route.isPullRequest) TYPE_WORK_ITEM_PULL_REQUEST else TYPE_WORK_ITEM_ISSUE,
                        route.number.toString(),
                    )
                }
            Route.Notifications -> TYPE_NOTIFICATIONS
            Route.Settings -> TYPE_SETTINGS
            Route.Compare -> TYPE_COMPARE
        }

    /**
     * Any unknown, malformed or deliberately skipped encoding, including Compare, becomes Home.
     */
    fun decode(encoded: String): Route = decodeOrNull(encoded) ?: Route.Home

    fun decodeOrNull(encoded: String): Route? {
        // An empty input splits into one empty field, which matches no tag and yields null.
        val fields = encoded.split(FIELD_SEPARATOR)
        return when (fields.first()) {
            TYPE_HOME -> Route.Home
            TYPE_REPOSITORIES -> Route.Repositories
            TYPE_WORK -> Route.Work
            // The compare screen is not restored from an encoded route.
            TYPE_COMPARE -> null
            TYPE_BRANCH_DETAIL ->
                if (fields.size == 5 || fields.size == 6) {
                    Route.BranchDetail(
                        owner = fields[1],
                        name = fields[2],
                        refKind = fields[3],
                        ref = fields[4],
                        path = fields.getOrNull(5),
                    )
                } else {
                    null
                }
            TYPE_WORK_ITEMS ->
                when (fields.size) {
                    3 -> Route.WorkItems(owner = fields[1], name = fields[2])
                    5 -> {
                        // The number must parse as a Long and be above zero; "0", "-3" or "abc"
                        // reject the whole route instead of dropping the number, even though
                        // encode writes any Long.
                        val number = fields[4].toLongOrNull()?.takeIf { it > 0L }
                        when {
                            number == null -> null
                            fields[3] == TYPE_WORK_ITEM_ISSUE ->
                                Route.WorkItems(
                                    owner = fields[1],
                                    name = fields[2],
                                    number = number,
                                    isPullRequest = false,
                                )
                            fields[3] == TYPE_WORK_ITEM_PULL_REQUEST ->
                                Route.WorkItems(
                                    owner = fields[1],
                                    name = fields[2],
                                    number = number,
                                    isPullRequest = true,
                                )
                            else -> null
                        }
                    }
                    else -> null
                }
            TYPE_NOTIFICATIONS -> Route.Notifications
            TYPE_SETTINGS -> Route.Settings
            else -> null
        }
    }

    private fun join(vararg parts: String): String = parts.joinToString(FIELD_SEPARATOR.toString())
}
