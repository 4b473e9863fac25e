package com.alletix.ubgitea.feature.codebrowser

import androidx.compose.ui.graphics.ImageBitmap

/** A rendered PDF page together with the document's page count. */
internal class PdfPage(val bitmap: ImageBitmap, val pageCount: Int)
