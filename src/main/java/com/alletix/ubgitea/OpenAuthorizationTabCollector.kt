/*
 * Forwards each String a flow emits to MainActivity.openAuthorizationTab, one call per value in
 * emission order, and exposes that target as a function reference.
 */
package com.alletix.ubgitea

import kotlin.jvm.internal.AdaptedFunctionReference
import kotlin.jvm.internal.FunctionAdapter
import kotlinx.coroutines.flow.FlowCollector

private class OpenAuthorizationTabCollector(
    private val activity: MainActivity,
) : FlowCollector<String>, FunctionAdapter {
    override suspend fun emit(value: String) {
        activity.openAuthorizationTab(value)
    }

    /**
     * Both equality and hashing derive from this reference, so collectors over the same activity
     * match.
     */
    override fun getFunctionDelegate(): Function<*> =
        AdaptedFunctionReference(2, activity, MainActivity::class.java, "openAuthorizationTab", "openAuthorizationTab(Ljava/lang/String;)V", 4)

    // Two collectors are equal when they wrap the same function reference.
    override fun equals(other: Any?): Boolean {
        if (other is FlowCollector<*> && other is FunctionAdapter) {
            return getFunctionDelegate() == other.getFunctionDelegate()
        }
        return false
    }

    override fun hashCode(): Int = getFunctionDelegate().hashCode()
}
