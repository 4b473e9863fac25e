/*
 * Checks that the tokenizer respects string and block-comment boundaries, including a block
 * comment that spans two lines. Each token is mapped back to its substring, so every assertion
 * reads as text paired with a role.
 */
package com.alletix.ubgitea.feature.codebrowser.content

import org.junit.Assert.assertEquals
import org.junit.Test

class SyntaxTokenizerTest {
    /**
     * The expected lists show that plain identifiers, operators and punctuation produce no tokens.
     */
    private fun roles(line: String, tokens: List<SyntaxToken>) = tokens.map { line.substring(it.start, it.end) to it.role }

    @Test
    fun commentMarkerInsideStringStaysString() {
        // The "//" inside the string literal must not start a comment. Only the one after the
        // string does.
        val line = """val url = "http://x" // note"""
        assertEquals(
            listOf(
                "val" to TokenRole.KEYWORD,
                "\"http://x\"" to TokenRole.STRING,
                "// note" to TokenRole.COMMENT,
            ),
            roles(line, tokenizeLines(listOf(line), SyntaxLanguage.KOTLIN).single()),
        )
    }

    @Test
    fun blockCommentCarriesOverToTheNextLine() {
        val lines = listOf("int a; /* open", "still */ return a;")
        val tokens = tokenizeLines(lines, SyntaxLanguage.CPP)
        assertEquals(
            listOf("int" to TokenRole.KEYWORD, "/* open" to TokenRole.COMMENT),
            roles(lines[0], tokens[0]),
        )
        assertEquals(
            listOf("still */" to TokenRole.COMMENT, "return" to TokenRole.CONTROL_KEYWORD),
            roles(lines[1], tokens[1]),
        )
    }
}
