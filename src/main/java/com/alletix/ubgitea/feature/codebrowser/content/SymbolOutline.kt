package com.alletix.ubgitea.feature.codebrowser.content

private const val NAME = "[A-Za-z_][A-Za-z0-9_]*"
private const val MAX_LINES_AWAITING_BODY = 12

fun supportsOutline(language: SyntaxLanguage): Boolean = language in OUTLINE_LANGUAGES

/**
 * Extracts declarations from [lines] heuristically per language and matches their braces
 * to compute line ranges. Returns an empty list for languages without outline support.
 */
fun extractSymbols(lines: List<String>, language: SyntaxLanguage): List<CodeSymbol> {
    if (!supportsOutline(language)) return emptyList()
    val text = lines.map { it.removeSuffix("\r") }
    val code = blankCommentsAndStrings(text, language)
    val symbols = mutableListOf<Pending>()
    val stack = ArrayDeque<Scope>()
    val ifdefs = ArrayDeque<Int>()
    var pending: Pending? = null
    var linesSincePending = 0

    for ((index, line) in code.withIndex()) {
        when (directiveOf(text[index])) {
            "if", "ifdef", "ifndef" -> ifdefs.addLast(stack.size)
            "endif" -> ifdefs.removeLastOrNull()
            // Each `#elif`/`#else` arm restarts at the scope depth of the `#if`: scopes opened
            // by the previous arm are dropped so braces of several arms do not accumulate.
            "elif", "elifdef", "elifndef", "else" ->
                ifdefs.lastOrNull()?.let { while (stack.size > it) stack.removeLast() }
        }
        val top = stack.lastOrNull()
        // Declarations are matched only at top, namespace and type level.
        val headerContext = top == null || top.kind == ScopeKind.NAMESPACE || top.kind == ScopeKind.TYPE
        if (pending != null && ++linesSincePending > MAX_LINES_AWAITING_BODY) {
            pending = null
        }
        val header = if (headerContext && pending == null) {
            declarationOn(line, language, insideType = top?.kind == ScopeKind.TYPE)
                ?.let { Pending(it, index, stack.count { scope -> scope.kind == ScopeKind.NAMESPACE || scope.kind == ScopeKind.TYPE }) }
        } else null
        header?.let {
            symbols.add(it)
            // A field declaration never opens a body, so it must not capture a later `{`.
            if (it.found.kind != SymbolKind.FIELD) {
                pending = it
                linesSincePending = 0
            }
        }
        for (ch in line) when (ch) {
            ';' -> if (pending != null) {
                if (pending.found.kind == SymbolKind.TYPE) symbols.remove(pending) // declaration only
                pending = null
            }
            '{' -> {
                stack.addLast(Scope(pending?.found?.kind.toScopeKind(), pending))
                pending = null
            }
            '}' -> stack.removeLastOrNull()?.symbol?.endLine = index
        }
        // Kotlin statements rarely end with ';', so a header found on this line stays pending
        // only while its parameter list continues on the next line (ends with '(' or ',').
        if (language == SyntaxLanguage.KOTLIN && header != null && pending === header) {
            val lastChar = line.trimEnd().lastOrNull()
            if (lastChar != '(' && lastChar != ',') pending = null
        }
    }

    return symbols.map {
        CodeSymbol(it.found.name, it.found.label, it.found.kind, it.line, it.endLine ?: it.line, it.depth)
    }
}

fun CodeSymbol.isContainer(): Boolean = kind == SymbolKind.NAMESPACE || kind == SymbolKind.TYPE

/**
 * The rows of the outline: fields are left out, as are symbols inside containers whose
 * start line is in [collapsed].
 */
fun outlineTree(symbols: List<CodeSymbol>, collapsed: Set<Int> = emptySet()): List<CodeSymbol> {
    val rows = symbols.filter { it.kind != SymbolKind.FIELD }
    val closed = rows.filter { it.isContainer() && it.line in collapsed }
    return rows.filter { symbol -> closed.none { symbol.line > it.line && symbol.line <= it.endLine } }
}

/** Number of methods declared inside [container]. */
fun methodCountOf(symbols: List<CodeSymbol>, container: CodeSymbol): Int =
    symbols.count {
        it.kind == SymbolKind.METHOD && it.line > container.line && it.line <= container.endLine
    }

/** Column range of the symbol's name before the first `(` of [line], or null if not found there. */
fun CodeSymbol.nameRangeOf(line: String): IntRange? {
    val symbol = this
    val paren = line.indexOf('(')
    if (paren <= 0) return null
    val start = line.lastIndexOf(symbol.name, paren - 1)
    if (start < 0 || start + symbol.name.length > paren) return null
    // The match must not be the tail of a longer identifier.
    if (start > 0 && (line[start - 1].isLetterOrDigit() || line[start - 1] == '_')) return null
    return start until start + symbol.name.length
}

/** Non-field symbols whose range covers [line], outermost first. */
fun enclosingSymbols(symbols: List<CodeSymbol>, line: Int): List<CodeSymbol> =
    symbols.filter { it.kind != SymbolKind.FIELD && it.line <= line && line <= it.endLine }
        .sortedBy { it.depth }

/** The first symbol named [name] of [kind] (any kind if null), else the first of that name. */
fun findSymbolNamed(symbols: List<CodeSymbol>, name: String, kind: SymbolKind? = null): CodeSymbol? =
    symbols.firstOrNull { it.name == name && (kind == null || it.kind == kind) }
        ?: symbols.firstOrNull { it.name == name }

private fun SymbolKind?.toScopeKind(): ScopeKind = when (this) {
    SymbolKind.NAMESPACE -> ScopeKind.NAMESPACE
    SymbolKind.TYPE -> ScopeKind.TYPE
    SymbolKind.METHOD -> ScopeKind.METHOD
    SymbolKind.FIELD, null -> ScopeKind.BLOCK
}

/** The directive keyword of a `#`-line, or null for plain code. */
private fun directiveOf(line: String): String? =
    DIRECTIVE.find(line)?.groupValues?.get(1)

private val DIRECTIVE = Regex("""^\s*#\s*([a-z]+)""")

/**
 * Replaces comment and string content with spaces (positions preserved) so declaration
 * patterns never match inside literals. Lines starting with a preprocessor token become empty.
 */
private fun blankCommentsAndStrings(lines: List<String>, language: SyntaxLanguage): List<String> {
    val tokenLines = tokenizeLines(lines, language)
    return tokenLines.mapIndexed { index, tokens ->
        val chars = lines[index].toCharArray()
        for (token in tokens) {
            if (token.role == TokenRole.COMMENT || token.role == TokenRole.STRING || token.role == TokenRole.PREPROCESSOR) {
                for (i in token.start until token.end) chars[i] = ' '
            }
        }
        if (tokens.firstOrNull()?.role == TokenRole.PREPROCESSOR) "" else String(chars)
    }
}

private fun declarationOn(line: String, language: SyntaxLanguage, insideType: Boolean): Found? {
    val trimmed = line.trim()
    if (trimmed.isEmpty() || trimmed.first() in ":,.)]}=+-*/&|?@") return null
    val firstWord = trimmed.takeWhile { it.isLetterOrDigit() || it == '_' }
    return when (language) {
        SyntaxLanguage.CPP -> cppDeclaration(line, trimmed, firstWord, insideType)
        SyntaxLanguage.KOTLIN -> kotlinDeclaration(line, insideType)
        else -> csharpDeclaration(line, trimmed, firstWord, insideType)
    }
}

private fun csharpDeclaration(line: String, trimmed: String, firstWord: String, insideType: Boolean): Found? {
    NAMESPACE.find(line)?.let { return Found(it.groupValues[1], it.groupValues[1], SymbolKind.NAMESPACE) }
    CS_TYPE.find(line)?.let { return Found(it.groupValues[1], it.groupValues[1], SymbolKind.TYPE) }
    if (!insideType || firstWord in STATEMENT_WORDS || trimmed.startsWith("[")) return null
    CS_METHOD.matchEntire(line)?.let { match ->
        val modifiers = match.groupValues[1]
        val name = match.groupValues[2]
        val head = line.substringBefore('(')
        val looksLikeDeclaration = !head.contains('=') && head.trim().substringAfterLast(' ').contains('.').not()
        // A call without modifiers or a separate return type reads as a bare statement.
        val hasReturnType = head.trim().contains(' ')
        if (looksLikeDeclaration && name !in STATEMENT_WORDS && (modifiers.isNotBlank() || hasReturnType)) {
            return Found(name, name + parameterTypes(match.groupValues[3]), SymbolKind.METHOD)
        }
    }
    CS_MEMBER.matchEntire(line)?.let { return Found(it.groupValues[1], it.groupValues[1], SymbolKind.FIELD) }
    return null
}

// C++ call sites (`func(arg);`) match the function pattern as written. A real definition has
// its return type — or its class qualifier — written in front of the name; a type-less call does not.
private fun cppDeclaration(line: String, trimmed: String, firstWord: String, insideType: Boolean): Found? {
    NAMESPACE.find(line)?.let { return Found(it.groupValues[1], it.groupValues[1], SymbolKind.NAMESPACE) }
    if (firstWord in STATEMENT_WORDS || (trimmed.endsWith(":") && !trimmed.contains("("))) return null // access specifiers, case labels
    CPP_TYPE.find(line)?.let { match ->
        // An elaborated return type (`struct Foo* make()`) has a `(` after the name and is left to the function check.
        if (!line.substringAfter(match.value).substringBefore('{').contains('(')) return Found(match.groupValues[1], match.groupValues[1], SymbolKind.TYPE)
    }
    if ('(' in line) {
        val head = line.substringBefore('(')
        if (head.contains('=') && "operator" !in head) return null // assignments are not declarations
        val matched = CPP_FUNCTION.matchEntire(line) ?: return null
        val qualified = matched.groupValues[1]
        val name = qualified.substringAfterLast("::")
        val hasReturnType = head.trim().contains(' ') || head.trim().contains('*')
        val hasClassQualifier = qualified.contains("::")
        // An all-caps name with neither return type nor class qualifier is a macro invocation.
        val callLike = !hasReturnType && !qualified.contains("::") && name.length > 1 && MACRO_NAME.matches(name)
        if (callLike) return null
        // Inside a type a type-less name is a constructor or destructor; elsewhere a
        // definition needs its return type or class qualifier.
        if (name !in STATEMENT_WORDS && (hasReturnType || insideType || hasClassQualifier)) {
            return Found(name, name + parameterTypes(matched.groupValues[2]), SymbolKind.METHOD)
        }
        return null
    }
    if (insideType && firstWord !in setOf("public", "private", "protected", "using", "template")) {
        CPP_MEMBER.matchEntire(line)?.let { return Found(it.groupValues[1], it.groupValues[1], SymbolKind.FIELD) }
    }
    return null
}

private fun kotlinDeclaration(line: String, insideType: Boolean): Found? {
    KOTLIN_TYPE.find(line)?.let { return Found(it.groupValues[1], it.groupValues[1], SymbolKind.TYPE) }
    KOTLIN_FUNCTION.matchEntire(line)?.let {
        val name = it.groupValues[1]
        return Found(name, it.groupValues[1] + kotlinParameterTypes(it.groupValues[2]), SymbolKind.METHOD)
    }
    KOTLIN_PROPERTY.find(line)?.let { return Found(it.groupValues[1], it.groupValues[1], SymbolKind.FIELD) }
    return null
}

/**
 * Renders the types of a C-style parameter list as `(T1, T2)`, or `(…)` when the list
 * does not close in [rest].
 */
private fun parameterTypes(rest: String): String {
    val args = closedParameterList(rest) ?: return "(…)"
    if (args.isBlank()) return "()"
    if (args.trim() == "void") return "()"
    return splitTopLevel(args).joinToString(", ", "(", ")") { parameter ->
        val list = PARAMETER_MODIFIER
            .replace(parameter.substringBefore('=').trim(), "")
            .split(WHITESPACE)
        if (list.size == 1) list[0]
        else (list.dropLast(1).joinToString(" ") + list.last().takeWhile { it == '*' || it == '&' })
    }
}

/** Like [parameterTypes] for Kotlin `name: Type` parameters. */
private fun kotlinParameterTypes(rest: String): String {
    val args = closedParameterList(rest) ?: return "(…)"
    if (args.isBlank()) return "()"
    return splitTopLevel(args).joinToString(", ", "(", ")") { parameter ->
        parameter.substringAfter(':', parameter).substringBefore('=').trim()
    }
}

/**
 * The text before the `)` that balances the already opened `(`, so nested parentheses
 * in parameters stay inside the list.
 */
private fun closedParameterList(rest: String): String? {
    var depth = 1
    rest.forEachIndexed { index, char ->
        when (char) {
            '(' -> depth++
            ')' -> if (--depth == 0) return rest.substring(0, index)
        }
    }
    // The list does not close on this line.
    return null
}

/** Splits on top-level commas only, so `Map<String, Int>` and `f: (a, b) -> c` stay whole. */
private fun splitTopLevel(text: String): List<String> {
    val parts = mutableListOf<String>()
    var depth = 0
    var start = 0
    text.forEachIndexed { index, char ->
        when (char) {
            '(', '<', '[' -> depth++
            ')', ']' -> depth--
            // The `>` of a function type's `->` closes nothing.
            '>' -> if (index == 0 || text[index - 1] != '-') depth--
            ',' -> if (depth == 0) {
                parts.add(text.substring(start, index))
                start = index + 1
            }
        }
    }
    parts.add(text.substring(start))
    return parts.map { it.trim() }.filter { it.isNotEmpty() }
}

private val MACRO_NAME = Regex("[A-Z][A-Z0-9]*(?:_[A-Z0-9]+)*")
private val PARAMETER_MODIFIER = Regex("""\b(?:const|ref|out|in|params|this)\s+""")
private val WHITESPACE = Regex("\\s+")

private val OUTLINE_LANGUAGES = setOf(
    SyntaxLanguage.CSHARP,
    SyntaxLanguage.CPP,
    SyntaxLanguage.JAVA,
    SyntaxLanguage.KOTLIN,
)

/** Words that can precede `(` in expressions that are not method declarations. */
private val STATEMENT_WORDS = setOf(
    "if", "else", "for", "foreach", "while", "do", "switch", "case", "return", "throw", "catch",
    "try", "finally", "using", "lock", "new", "delete", "await", "yield",
    "goto", "sizeof", "typedef", "friend", "when", "fixed", "checked", "unchecked",
)

private val NAMESPACE = Regex("""^\s*(?:inline\s+)?namespace\s+([\w.:]+)""")
private const val TYPE_NAME = "[\\w.:]+(?:<[^(){};]*>)?(?:\\[[,\\s]*\\])*\\??"

private const val CS_MODIFIER = "(?:public|private|protected|internal|static|virtual|override|abstract|async|sealed|extern|unsafe|new|partial|readonly|const|volatile|required|final|synchronized|native|transient|default)"

private val CS_TYPE = Regex("""^\s*(?:$CS_MODIFIER\s+)*(?:class|struct|interface|enum|record(?:\s+(?:class|struct))?)\s+([A-Za-z_][A-Za-z0-9_]*)""")
private val CS_METHOD = Regex("""^\s*((?:$CS_MODIFIER\s+)*)(?:$TYPE_NAME\s+)?([A-Za-z_][A-Za-z0-9_]*)\s*(?:<[^(){};]*>)?\s*\((.*)$""")
private val CS_MEMBER = Regex("""^\s*(?:$CS_MODIFIER\s+)+$TYPE_NAME\s+([A-Za-z_][A-Za-z0-9_]*)\s*(?:=.*|;|\{.*|=>.*)?$""")

private val CPP_TYPE = Regex("""^\s*(?:template\s*<[^{};]*>\s*)?(?:class|struct|union|enum(?:\s+(?:class|struct))?)\s+(?:[A-Z_]+\s+)?([A-Za-z_][A-Za-z0-9_]*)""")
// Optional return type, then a possibly class-qualified name (destructors included) before `(`.
private val CPP_FUNCTION = Regex("""^\s*(?:[\w:<>,*&~\s\[\]]*?[\s*&])?((?:[A-Za-z_][A-Za-z0-9_]*(?:<[^(){};]*>)?::)*~?[A-Za-z_][A-Za-z0-9_]*)\s*\((.*)$""")
private val CPP_MEMBER = Regex("""^\s*[\w:<>,\s]+?[\s*&]+([A-Za-z_][A-Za-z0-9_]*)\s*(?:\[[^\]]*\])?\s*(?:=[^;]*|\{[^}]*\})?;\s*$""")

private val KOTLIN_TYPE = Regex("""^\s*(?:[a-z]+\s+)*(?:class|interface|object)\s+([A-Za-z_][A-Za-z0-9_]*)""")
private val KOTLIN_FUNCTION = Regex("""^\s*(?:[a-z]+\s+)*fun\s+(?:<[^(){};]*>\s*)?(?:[\w.<>?, ]+\.)?([A-Za-z_][A-Za-z0-9_]*)\s*\((.*)$""")
private val KOTLIN_PROPERTY = Regex("""^\s*(?:[a-z]+\s+)*(?:val|var)\s+([A-Za-z_][A-Za-z0-9_]*)""")
