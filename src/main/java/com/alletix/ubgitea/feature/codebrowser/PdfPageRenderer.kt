package com.alletix.ubgitea.feature.codebrowser

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.graphics.asImageBitmap

import com.alletix.ubgitea.domain.model.SourceContent
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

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

/**
 * Renders page [pageIndex] (clamped to the document) of the PDF in [content] at twice its point
 * size, through a temporary file in the cache, since [PdfRenderer] reads from a file descriptor.
 */
internal suspend fun renderPdfPage(context: Context, content: SourceContent, pageIndex: Int): PdfPage =
    withContext(Dispatchers.IO) {
        val file = File.createTempFile("page", ".pdf", context.cacheDir)
        try {
            file.writeBytes(content.copyBytes())
            ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { descriptor ->
                PdfRenderer(descriptor).use { renderer ->
                    renderer.openPage(pageIndex.coerceIn(0, renderer.pageCount - 1)).use { page ->
                        val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                        bitmap.eraseColor(Color.WHITE)
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                        PdfPage(bitmap.asImageBitmap(), renderer.pageCount)
                    }
                }
            }
        } finally {
            file.delete()
        }
    }
