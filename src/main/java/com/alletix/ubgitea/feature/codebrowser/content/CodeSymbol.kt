package com.alletix.ubgitea.feature.codebrowser.content

/** 아웃라인 심볼 — 선언 하나. [depth]는 중첩 깊이. */
data class CodeSymbol(
    val name: String,
    val label: String,
    val kind: SymbolKind,
    val line: Int,
    val endLine: Int,
    val depth: Int,
)
