/*
 * Kinds of scope that a Scope records when an open brace is pushed.
 */
package com.alletix.ubgitea.feature.codebrowser.content

internal enum class ScopeKind { NAMESPACE, TYPE, METHOD, BLOCK }
