package com.alletix.ubgitea.feature.codebrowser

import com.alletix.ubgitea.feature.codebrowser.content.CodeSymbol

/** A destination the symbol menu can send the reader to. */
private class SymbolJump(val label: String, val description: String, val onJump: (CodeSymbol) -> Unit)
