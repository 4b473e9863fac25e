package com.alletix.ubgitea.feature.codebrowser.content

/** UTF-16 range of one colored token; the color comes from [TokenRole.colorOf]. */
data class SyntaxToken(val start: Int, val end: Int, val role: TokenRole)
