/*
 * Models the result of classifying a file's content as a sealed hierarchy, so a `when` over it can
 * cover every case. Each variant carries `sizeBytes`, and only `Image` and `Pdf` keep the
 * `SourceContent` itself.
 */
package com.alletix.ubgitea.feature.codebrowser.content

import com.alletix.ubgitea.domain.model.SourceContent

/**
 * Classification result for a file's content.
 */
sealed class ContentClassification {
    /**
     * Shared by every variant, so callers can read the size without matching the subtype.
     */
    abstract val sizeBytes: Int

    data class Text(
        override val sizeBytes: Int,
        val renderedText: String,
        val lineCount: Int,
        val isTruncated: Boolean,
    ) : ContentClassification()

    data class Csv(
        override val sizeBytes: Int,
        val rows: List<List<String>>,
        val isTruncated: Boolean,
    ) : ContentClassification()

    /**
     * `label` is the display text, identical to the constant name except for `WEBP`, which shows
     * as WebP.
     */
    enum class ImageFormat(val label: String) {
        PNG("PNG"),
        JPEG("JPEG"),
        GIF("GIF"),
        BMP("BMP"),
        WEBP("WebP"),
    }

    data class Image(
        override val sizeBytes: Int,
        val content: SourceContent,
        val format: ImageFormat,
    ) : ContentClassification()

    data class Pdf(
        override val sizeBytes: Int,
        val content: SourceContent,
    ) : ContentClassification()

    data class UnsupportedEncoding(
        override val sizeBytes: Int,
    ) : ContentClassification()

    data class Binary(
        override val sizeBytes: Int,
    ) : ContentClassification()

    /**
     * `objectSizeBytes` is a `Long`, separate from the `Int` `sizeBytes`, so it can hold values
     * beyond the `Int` range.
     */
    data class LfsPointer(
        override val sizeBytes: Int,
        val objectId: String,
        val objectSizeBytes: Long,
    ) : ContentClassification()

    data class Oversized(
        override val sizeBytes: Int,
    ) : ContentClassification()
}
