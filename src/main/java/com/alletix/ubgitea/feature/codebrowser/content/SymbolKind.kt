package com.alletix.ubgitea.feature.codebrowser.content

/** A declaration symbol. */
enum class SymbolKind { NAMESPACE, TYPE, METHOD, FIELD }
