/*
 * Wraps a `Found` with its line and depth; the mutable `endLine` stays null until set.
 */
package com.alletix.ubgitea.feature.codebrowser.content

internal class Pending(val found: Found, val line: Int, val depth: Int) {
    var endLine: Int? = null
}
