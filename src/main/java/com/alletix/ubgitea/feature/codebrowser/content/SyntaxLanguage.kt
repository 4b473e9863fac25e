package com.alletix.ubgitea.feature.codebrowser.content

/** The language the viewer colors. */
enum class SyntaxLanguage {
    /**
     * Every language the viewer colors must appear here.
     */
    KOTLIN, JAVA, CSHARP, CPP, JAVASCRIPT, PYTHON, SHELL, YAML, XML, JSON, CSS, SQL, PLAIN
}
