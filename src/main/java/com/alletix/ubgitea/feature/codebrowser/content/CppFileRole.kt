/*
 * Two roles a Cpp file can take: `HEADER` or `SOURCE`.
 */
package com.alletix.ubgitea.feature.codebrowser.content

enum class CppFileRole {
    HEADER,
    SOURCE,
}
