package com.alletix.ubgitea.feature.codebrowser.content

import androidx.compose.ui.graphics.Color

/** 코드 구문 강조 색상. */
data class CodeSyntaxColors(
    val text: Color,
    val keyword: Color,
    /** 제어 흐름 키워드. */
    val controlKeyword: Color,
    val type: Color,
    val method: Color,
    val string: Color,
    val comment: Color,
    val number: Color,
    val preprocessor: Color,
)
