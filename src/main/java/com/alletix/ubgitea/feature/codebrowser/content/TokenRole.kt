/*
 * Lists the roles a syntax token can take and maps each one to a color in a CodeSyntaxColors
 * palette.
 */
package com.alletix.ubgitea.feature.codebrowser.content

import androidx.compose.ui.graphics.Color

/** Syntax token role. Color is resolved from [colorOf]. */
enum class TokenRole {
    COMMENT, STRING, NUMBER, KEYWORD, CONTROL_KEYWORD, TYPE, METHOD, PREPROCESSOR;

    /**
     * The when is exhaustive, so a new role fails to compile until it is given a color.
     */
    fun colorOf(colors: CodeSyntaxColors): Color = when (this) {
        COMMENT -> colors.comment
        STRING -> colors.string
        NUMBER -> colors.number
        KEYWORD -> colors.keyword
        CONTROL_KEYWORD -> colors.controlKeyword
        TYPE -> colors.type
        METHOD -> colors.method
        PREPROCESSOR -> colors.preprocessor
    }
}
