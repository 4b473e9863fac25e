package com.alletix.ubgitea.feature.codebrowser

/** Why an expanded folder has nothing beneath its row. */
internal enum class FolderNote { LOADING, FAILED, EMPTY }
