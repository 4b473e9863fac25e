/*
 * Colours source text for the code browser. A path's extension picks a SyntaxLanguage, and specOf
 * turns that into a LangSpec of keywords and comment forms. tokenizeLine then scans each line
 * once, left to right, into SyntaxToken spans, and colored paints each span with its role's
 * colour. The only state shared between lines is the block comment still open at a line's end,
 * which tokenizeLines threads from one line into the next. Colours come from
 * rememberCodeSyntaxColors, which is composable, so they are read during composition and then
 * passed in.
 */
package com.alletix.ubgitea.feature.codebrowser.content

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.ui.theme.UBGiteaTheme

/** The language of [path] by its file extension; [SyntaxLanguage.PLAIN] when none fits. */
fun syntaxLanguageForPath(path: RepositoryPath): SyntaxLanguage =
    when (path.value.substringAfterLast('/').substringAfterLast('.', "").lowercase()) {
        "kt", "kts" -> SyntaxLanguage.KOTLIN
        "java" -> SyntaxLanguage.JAVA
        "cs" -> SyntaxLanguage.CSHARP
        "c", "h", "cpp", "cc", "cxx", "hpp", "hh", "hxx" -> SyntaxLanguage.CPP
        "js", "jsx", "mjs", "ts", "tsx" -> SyntaxLanguage.JAVASCRIPT
        "py" -> SyntaxLanguage.PYTHON
        "sh", "bash", "zsh" -> SyntaxLanguage.SHELL
        "yml", "yaml" -> SyntaxLanguage.YAML
        "xml", "html", "htm", "xaml", "csproj", "svg" -> SyntaxLanguage.XML
        "json" -> SyntaxLanguage.JSON
        "css", "scss" -> SyntaxLanguage.CSS
        "sql" -> SyntaxLanguage.SQL
        else -> SyntaxLanguage.PLAIN
    }

/** [text] as one line coloured on its own (a block comment opened before it is not seen). */
fun highlightLine(text: String, language: SyntaxLanguage, colors: CodeSyntaxColors): AnnotatedString =
    colored(text, tokenizeLines(listOf(text), language).first(), colors)

/** [lines] coloured together, so block comments carry from one line into the next. */
fun highlightLines(lines: List<String>, language: SyntaxLanguage, colors: CodeSyntaxColors): List<AnnotatedString> =
    tokenizeLines(lines, language).mapIndexed { index, tokens -> colored(lines[index], tokens, colors) }

/** The tokens of each line in [lines]; a block comment left open at a line's end continues on the next. */
fun tokenizeLines(lines: List<String>, language: SyntaxLanguage): List<List<SyntaxToken>> {
    // Built once per call, so every line in the batch shares one spec.
    val spec = specOf(language)
    // Null means the scan starts outside any comment. Lines must go through in order, because each
    // line's result becomes the next line's starting state.
    var open: BlockComment? = null
    return lines.map { line ->
        val tokens = mutableListOf<SyntaxToken>()
        // Rebinding open here carries a comment opened on line n into line n+1. A line that closes
        // it resets the state to null.
        open = tokenizeLine(line, spec, open, tokens)
        tokens
    }
}

/** Code colours of the current theme. */
@Composable
fun rememberCodeSyntaxColors(): CodeSyntaxColors {
    // Both theme objects are keys of remember below, so the palette is rebuilt only when one of
    // them changes.
    val scheme = MaterialTheme.colorScheme
    val extended = UBGiteaTheme.colors
    return remember(scheme, extended) {
        CodeSyntaxColors(
            text = scheme.onSurface,
            keyword = scheme.tertiary,
            controlKeyword = scheme.error,
            type = scheme.primary,
            method = scheme.onPrimaryContainer,
            string = extended.success,
            comment = scheme.outline,
            number = extended.warning,
            preprocessor = scheme.secondary,
        )
    }
}

/**
 * The full text is appended first and each token only adds a style over its [start, end) range.
 * Characters outside every token keep the default style.
 */
private fun colored(text: String, tokens: List<SyntaxToken>, colors: CodeSyntaxColors): AnnotatedString =
    buildAnnotatedString {
        append(text)
        for (token in tokens) addStyle(SpanStyle(color = token.role.colorOf(colors)), token.start, token.end)
    }

/**
 * Adds the tokens of [line] to [tokens], starting inside [carried] when a block comment is still
 * open, and returns the block comment left open at the line's end, if any.
 */
private fun tokenizeLine(
    line: String,
    spec: LangSpec,
    carried: BlockComment?,
    tokens: MutableList<SyntaxToken>,
): BlockComment? {
    // Scan position. Every branch below either moves it forward or returns, so the loop ends.
    var i = 0
    if (carried != null) {
        // The close marker is searched from column 0, since the whole line is still inside the
        // carried comment.
        val close = line.indexOf(carried.close)
        if (close < 0) {
            // A line with no closing marker is all comment and passes the same comment on. An
            // empty line adds no token but still carries it.
            if (line.isNotEmpty()) tokens += SyntaxToken(0, line.length, TokenRole.COMMENT)
            return carried
        }
        // Scanning resumes just past the close marker. Everything before it, the marker included,
        // is comment.
        i = close + carried.close.length
        tokens += SyntaxToken(0, i, TokenRole.COMMENT)
    }
    while (i < line.length) {
        val c = line[i]
        // Only block comment kinds enabled in this spec are tried. The first entry whose opening
        // marker starts at i wins.
        val block = BlockComment.entries.firstOrNull { spec.has(it) && line.startsWith(it.open, i) }
        when {
            // Branch order matters. A line comment is tested before a block comment, strings
            // before preprocessor lines, and numbers before words. A line comment ends the line
            // with nothing open, hence the null return.
            spec.lineComment != null && line.startsWith(spec.lineComment, i) -> {
                tokens += SyntaxToken(i, line.length, TokenRole.COMMENT)
                return null
            }
            block != null -> {
                // The close marker is searched after the opening marker, so the opening's own
                // characters can't close it.
                val close = line.indexOf(block.close, i + block.open.length)
                if (close < 0) {
                    tokens += SyntaxToken(i, line.length, TokenRole.COMMENT)
                    // An unclosed block comment colours the rest of the line and is returned, so
                    // the next line starts inside it.
                    return block
                }
                tokens += SyntaxToken(i, close + block.close.length, TokenRole.COMMENT)
                i = close + block.close.length
            }
            // This branch runs in every language, PLAIN included, for both quote kinds. A string
            // never carries past its line.
            c == '"' || c == '\'' -> {
                val end = stringEnd(line, i)
                tokens += SyntaxToken(i, end, TokenRole.STRING)
                i = end
            }
            // A '#' counts only when everything before it is blank. For example, "  #define X"
            // gives i = 2 and a blank prefix "  ", while "x #y" does not qualify.
            spec.preprocessor && c == '#' && line.substring(0, i).isBlank() -> {
                // The directive runs to the line's end or to a comment after it.
                val end = listOf(line.indexOf("//", i), line.indexOf("/*", i)).filter { it >= 0 }.minOrNull() ?: line.length
                tokens += SyntaxToken(i, end, TokenRole.PREPROCESSOR)
                i = end
            }
            // A digit starts a number only at a word boundary. In "x1" the whole word was already
            // taken by the word branch.
            c.isDigit() && (i == 0 || !isWordChar(line[i - 1])) -> {
                var end = i + 1
                // Letters and underscores continue the number, and a '.' does only when a digit
                // follows it. "3.14f" is one token, while "1.foo" stops before the '.'.
                while (end < line.length &&
                    (isWordChar(line[end]) || (line[end] == '.' && line.getOrNull(end + 1)?.isDigit() == true))
                ) end++
                tokens += SyntaxToken(i, end, TokenRole.NUMBER)
                i = end
            }
            // Words that get no role still move i past their end. Their digits are therefore never
            // coloured as numbers.
            isWordChar(c) -> {
                var end = i + 1
                while (end < line.length && isWordChar(line[end])) end++
                wordRole(line, i, end, spec)?.let { tokens += SyntaxToken(i, end, it) }
                i = end
            }
            else -> i++
        }
    }
    return null
}

/**
 * Maps each block comment kind to its spec flag. The when is exhaustive, so adding an entry
 * requires a case here.
 */
private fun LangSpec.has(comment: BlockComment): Boolean = when (comment) {
    BlockComment.C_STYLE -> blockComment
    BlockComment.XML -> xmlComment
}

/** End (exclusive) of the string opened by the quote at [start]: after its closing quote, or the line's end. */
private fun stringEnd(line: String, start: Int): Int {
    // The same character that opened the string closes it, so a ' inside "..." does not end it.
    val quote = line[start]
    var i = start + 1
    // A backslash skips the next character. In `"a\"b"` the escaped quote at index 3 is passed
    // over, and the result is 6, just past the final quote.
    while (i < line.length) {
        when (line[i]) {
            '\\' -> i++
            quote -> return i + 1
        }
        i++
    }
    return line.length
}

/**
 * Returns null for words left in the default colour.
 */
private fun wordRole(line: String, start: Int, end: Int, spec: LangSpec): TokenRole? {
    val word = line.substring(start, end)
    // For SQL, "SELECT" becomes "select" before lookup. The lowered key is also used for the
    // control-keyword check.
    val key = if (spec.caseInsensitiveKeywords) word.lowercase() else word
    return when {
        // A word counts as a control keyword only if the language lists it too. "await" is
        // control-coloured in JavaScript, but not in Kotlin, which does not list it.
        key in spec.keywords -> if (key in CONTROL_KEYWORDS) TokenRole.CONTROL_KEYWORD else TokenRole.KEYWORD
        // Languages without identifiers colour only their keywords.
        !spec.identifiers -> null
        // The capital-letter test comes first, so "Foo(" is a TYPE and not a METHOD.
        word.first().isUpperCase() -> TokenRole.TYPE
        // Only spaces are skipped before looking for '('. "foo (x)" is a METHOD. At the line's end
        // the index equals the length, getOrNull yields null, and the word gets no role.
        line.getOrNull((end until line.length).firstOrNull { line[it] != ' ' } ?: end) == '(' -> TokenRole.METHOD
        else -> null
    }
}

/**
 * Letters, digits and underscore form words and numbers alike.
 */
private fun isWordChar(c: Char): Boolean = c == '_' || c.isLetterOrDigit()

/**
 * Keyword lists are space-separated strings, split on single spaces.
 */
private fun words(text: String): Set<String> = text.split(' ').toSet()

/** Keywords that steer control flow; they get their own colour. */
private val CONTROL_KEYWORDS = words(
    "if else elif when switch case default for foreach while do until return break continue throw raise " +
        "try catch except finally goto yield await then fi done esac",
)

/**
 * Interpolated into the Java, C#, C++ and JavaScript keyword lists below.
 */
private const val C_FAMILY_CONTROL = "if else switch case default for while do return break continue throw try catch finally"

/**
 * A fresh LangSpec is built on each call, and tokenizeLines calls this once per batch.
 */
private fun specOf(language: SyntaxLanguage): LangSpec = when (language) {
    SyntaxLanguage.KOTLIN -> LangSpec(
        keywords = words(
            "package import class interface object fun val var typealias constructor init companion data " +
                "sealed enum annotation inner open abstract override private protected public internal final " +
                "lateinit const suspend inline noinline crossinline reified vararg operator infix tailrec " +
                "external in out is as by where this super null true false " +
                "if else when for while do return break continue throw try catch finally",
        ),
        lineComment = "//", blockComment = true, identifiers = true,
    )
    SyntaxLanguage.JAVA -> LangSpec(
        keywords = words(
            "package import class interface enum record extends implements abstract final static public " +
                "private protected native synchronized transient volatile strictfp sealed permits new this " +
                "super instanceof throws var void boolean byte char short int long float double null true " +
                "false assert yield $C_FAMILY_CONTROL",
        ),
        lineComment = "//", blockComment = true, identifiers = true,
    )
    SyntaxLanguage.CSHARP -> LangSpec(
        keywords = words(
            "using namespace class struct interface enum record delegate event public private protected " +
                "internal static readonly const sealed abstract virtual override partial extern unsafe fixed " +
                "async await new this base is as in out ref params operator implicit explicit typeof sizeof " +
                "nameof checked unchecked lock get set value var void bool byte sbyte char short ushort int " +
                "uint long ulong float double decimal string object null true false foreach goto yield " +
                C_FAMILY_CONTROL,
        ),
        lineComment = "//", blockComment = true, preprocessor = true, identifiers = true,
    )
    SyntaxLanguage.CPP -> LangSpec(
        keywords = words(
            "namespace using class struct union enum template typename typedef public private protected " +
                "virtual override final friend static extern inline constexpr const volatile mutable explicit " +
                "operator new delete this sizeof decltype noexcept nullptr true false auto void bool char " +
                "short int long float double signed unsigned static_cast dynamic_cast reinterpret_cast " +
                "const_cast goto $C_FAMILY_CONTROL",
        ),
        lineComment = "//", blockComment = true, preprocessor = true, identifiers = true,
    )
    SyntaxLanguage.JAVASCRIPT -> LangSpec(
        keywords = words(
            "var let const function class extends new this super import export from as async await " +
                "typeof instanceof in of delete void static get set yield null undefined true false " +
                "interface type enum implements $C_FAMILY_CONTROL",
        ),
        lineComment = "//", blockComment = true, identifiers = true,
    )
    SyntaxLanguage.PYTHON -> LangSpec(
        keywords = words(
            "def class import from as lambda global nonlocal pass None True False and or not in is with " +
                "async await del assert yield if elif else for while return break continue raise try " +
                "except finally",
        ),
        lineComment = "#", identifiers = true,
    )
    SyntaxLanguage.SHELL -> LangSpec(
        keywords = words(
            "function local export readonly declare unset source alias in if then else elif fi for while " +
                "until do done case esac return exit break continue",
        ),
        lineComment = "#",
    )
    // Without identifiers, YAML colours only these literals, '#' comments, strings and numbers.
    SyntaxLanguage.YAML -> LangSpec(keywords = words("true false null yes no"), lineComment = "#")
    // XML colours only its own block comments, plus the quote and number branches that apply in
    // every language.
    SyntaxLanguage.XML -> LangSpec(xmlComment = true)
    SyntaxLanguage.JSON -> LangSpec(keywords = words("true false null"))
    SyntaxLanguage.CSS -> LangSpec(blockComment = true)
    // Keywords are stored lower-case to match the lowered key in wordRole.
    SyntaxLanguage.SQL -> LangSpec(
        keywords = words(
            "select from where insert into values update set delete create table drop alter index view " +
                "join inner left right outer on as and or not null is in like between group by order having " +
                "limit offset distinct union all primary key foreign references default exists case when " +
                "then else end",
        ),
        caseInsensitiveKeywords = true, lineComment = "--", blockComment = true,
    )
    SyntaxLanguage.PLAIN -> LangSpec()
}
