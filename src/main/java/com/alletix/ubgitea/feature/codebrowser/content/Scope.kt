package com.alletix.ubgitea.feature.codebrowser.content

/** Scope pushed by an open brace, with the pending symbol it opens, if any. */
internal class Scope(val kind: ScopeKind, val symbol: Pending?)
