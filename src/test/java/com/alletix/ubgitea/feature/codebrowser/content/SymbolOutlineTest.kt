/*
 * Checks that the C++ outline keeps both a struct and a function whose return type begins with
 * struct.
 */
package com.alletix.ubgitea.feature.codebrowser.content

import org.junit.Assert.assertEquals
import org.junit.Test

class SymbolOutlineTest {
    @Test
    fun cppTypeAndAFunctionReturningAnElaboratedTypeAreBothOutlined() {
        val lines = listOf(
            "struct Point {",
            "    int x;",
            "};",
            "struct Point* make_point(int x, int y) {",
            "    return nullptr;",
            "}",
        )

        // The function's label lists only the parameter types and drops the names x and y. The
        // field inside the struct carries 1 in the last position, where the top-level symbols
        // carry 0.
        assertEquals(
            listOf(
                CodeSymbol("Point", "Point", SymbolKind.TYPE, 0, 2, 0),
                CodeSymbol("x", "x", SymbolKind.FIELD, 1, 1, 1),
                CodeSymbol("make_point", "make_point(int, int)", SymbolKind.METHOD, 3, 5, 0),
            ),
            extractSymbols(lines, SyntaxLanguage.CPP),
        )
    }
}
