/*
 * Immutable holder pairing a symbol's name and label with its `SymbolKind`.
 */
package com.alletix.ubgitea.feature.codebrowser.content

internal class Found(val name: String, val label: String, val kind: SymbolKind)
