package com.alletix.ubgitea.feature.compare

/** Status messages the compare workbench can report. */
enum class WorkbenchMessage {
    TABS_FULL,
    FILE_UNAVAILABLE,
    FILE_NOT_TEXT,
    SAME_FILE,
}
