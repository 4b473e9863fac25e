package com.alletix.ubgitea.feature.codebrowser

import android.content.Context

import androidx.compose.runtime.MutableIntState

import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification

/**
 * Renders one page of a PDF document.
 */
internal class PdfPageRenderer(
    private val context: Context,
    private val content: ContentClassification.Pdf,
    private val pageIndex: MutableIntState,
) {

    /**
     * Renders the page at the current [pageIndex].
     */
    suspend fun render(): PdfPage = renderPdfPage(context, content.content, pageIndex.intValue)
}
