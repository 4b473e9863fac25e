/*
 * Content-type function that returns null for every item it is given.
 */
package com.alletix.ubgitea.feature.workitems

object PullRequestNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
