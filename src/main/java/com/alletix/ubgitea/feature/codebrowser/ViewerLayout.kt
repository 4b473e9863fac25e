package com.alletix.ubgitea.feature.codebrowser

/** How the viewer divides the space it has. */
private enum class ViewerLayout {
    PHONE,
    LANDSCAPE,
    WIDE,
}
