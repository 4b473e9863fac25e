/*
 * Four coarse groups; each ActivityKind constant names one as its category.
 */
package com.alletix.ubgitea.domain.activity

enum class ActivityCategory {
    PUSH,
    PULL_REQUEST,
    ISSUE,
    OTHER,
}
