/*
 * Sorts a blob's bytes into exactly one ContentClassification and, for text and CSV, prepares a
 * capped rendering. classify runs ordered checks: the size cap, image and PDF signatures, any NUL
 * byte, strict UTF-8 then EUC-KR decoding, and the Git LFS pointer shape. If none of these
 * returns, it renders CSV or plain text depending on the path extension, and the first rule that
 * matches wins. The three limits are fixed at construction and the class holds no other state.
 */
package com.alletix.ubgitea.feature.codebrowser.content

import com.alletix.ubgitea.domain.model.RepositoryPath
import com.alletix.ubgitea.domain.model.SourceContent
import com.alletix.ubgitea.feature.codebrowser.content.ContentClassification.ImageFormat
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction

/**
 * Pure, bounded classification + render preparation for Code Browser content.
 *
 * This class never calls any API and has no UI dependencies.
 */
class SourceContentClassifier(
    private val maxInputBytes: Int,
    private val maxRenderedCharacters: Int,
    private val maxRenderedLines: Int,
) {
    /**
     * Each limit must be positive; zero or a negative value makes require throw
     * IllegalArgumentException during construction.
     */
    init {
        require(maxInputBytes > 0) { "maxInputBytes must be positive" }
        require(maxRenderedCharacters > 0) { "maxRenderedCharacters must be positive" }
        require(maxRenderedLines > 0) { "maxRenderedLines must be positive" }
    }

    /**
     * Order decides overlaps: the signature checks come before the NUL scan, so image and PDF
     * bytes that contain zero bytes are not reported as Binary, and a five-byte "%PDF-" blob is
     * Pdf even though it is valid UTF-8. A null path always leads to plain text.
     */
    fun classify(content: SourceContent, path: RepositoryPath? = null): ContentClassification {
        // Image and Pdf results wrap this same array again through SourceContent.from.
        val bytes = content.copyBytes()
        val size = bytes.size

        // Rule 1: total size limit first.
        if (size > maxInputBytes) return ContentClassification.Oversized(size)

        // Rule 2: image signature detection.
        detectImageFormat(bytes)?.let { return ContentClassification.Image(size, SourceContent.from(bytes), it) }

        // Rule 3: PDF signature detection.
        if (bytes.startsWith(PDF_SIGNATURE)) {
            return ContentClassification.Pdf(size, SourceContent.from(bytes))
        }

        // Rule 4: NUL -> binary, no decoding/partial rendering. Over the whole blob.
        if (bytes.any { it == NUL_BYTE }) return ContentClassification.Binary(size)

        // Rule 5: strict UTF-8, then strict EUC-KR, then reject (no mojibake rendering).
        val text = decodeText(bytes) ?: return ContentClassification.UnsupportedEncoding(size)

        // Rule 6: Git LFS pointer -> metadata instead of treating the pointer as the blob.
        parseLfsPointer(text, size)?.let { return it }

        // Rule 7: CSV only when the extension says so.
        val isCsv = path != null && path.value.endsWith(".csv", ignoreCase = true)
        // The extension test ignores case, so "data.CSV" is parsed as CSV, while "data.csv.txt"
        // renders as plain text.
        return if (isCsv) renderCsv(text, size) else renderText(text, size)
    }

    // -- Binary media ----------------------------------------------------------------------

    private fun detectImageFormat(bytes: ByteArray): ImageFormat? = when {
        // Each branch compares only leading bytes, and a blob shorter than a signature fails that
        // branch, so short input falls through to null.
        bytes.startsWith(PNG_SIGNATURE) -> ImageFormat.PNG
        bytes.size >= 3 && bytes[0] == 0xFF.toByte() && bytes[1] == 0xD8.toByte() && bytes[2] == 0xFF.toByte() ->
            ImageFormat.JPEG
        bytes.startsWith(GIF87A_SIGNATURE) || bytes.startsWith(GIF89A_SIGNATURE) -> ImageFormat.GIF
        bytes.size >= 2 && bytes[0] == 0x42.toByte() && bytes[1] == 0x4D.toByte() -> ImageFormat.BMP
        // WEBP needs at least 12 bytes, with a RIFF tag at offsets 0 to 3 and a WEBP tag at 8 to
        // 11; bytes 4 to 7 are not checked.
        bytes.size >= 12 &&
            bytes.copyOfRange(0, 4).contentEquals(RIFF_SIGNATURE) &&
            bytes.copyOfRange(8, 12).contentEquals(WEBP_SIGNATURE) -> ImageFormat.WEBP
        else -> null
    }

    // -- Text / encoding -------------------------------------------------------------------

    private fun ByteArray.startsWith(prefix: ByteArray): Boolean {
        // A prefix longer than the array can never match, and this guard also keeps the index loop
        // in bounds; an empty prefix matches anything.
        if (size < prefix.size) return false
        return prefix.indices.all { this[it] == prefix[it] }
    }

    /**
     * UTF-8 is tried first, so text that is valid in both charsets, such as pure ASCII, always
     * comes back from the UTF-8 pass.
     */
    private fun decodeText(bytes: ByteArray): String? =
        decodeStrict(bytes, Charsets.UTF_8) ?: decodeStrict(bytes, EUC_KR)

    private fun decodeStrict(bytes: ByteArray, charset: Charset): String? {
        // REPORT on both error kinds makes decode throw rather than substitute replacement
        // characters, so any invalid sequence gives null.
        val decoder = charset.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
        return try {
            decoder.decode(ByteBuffer.wrap(bytes)).toString()
        } catch (_: CharacterCodingException) {
            null
        }
    }

    // -- Git LFS ---------------------------------------------------------------------------

    private fun parseLfsPointer(text: String, sizeBytes: Int): ContentClassification.LfsPointer? {
        // Anything over 1024 bytes is rejected before splitting, which bounds the parsing work.
        if (sizeBytes > LFS_POINTER_MAX_BYTES) return null
        // Only one trailing newline is tolerated: "version…\noid…\nsize 12\n" gives three lines,
        // but a blank fourth line or CRLF endings fail the exact matches.
        val lines = text.removeSuffix("\n").split("\n")
        if (lines.size != 3 || lines[0] != LFS_VERSION_LINE) return null
        val oidMatch = LFS_OID_LINE.matchEntire(lines[1]) ?: return null
        val sizeMatch = LFS_SIZE_LINE.matchEntire(lines[2]) ?: return null
        // The size regex accepts any number of digits, so a value beyond Long range makes
        // toLongOrNull return null and the text is not treated as a pointer.
        val declaredSize = sizeMatch.groupValues[1].toLongOrNull() ?: return null
        return ContentClassification.LfsPointer(
            sizeBytes = sizeBytes,
            objectId = oidMatch.groupValues[1],
            objectSizeBytes = declaredSize,
        )
    }

    // -- Rendering -------------------------------------------------------------------------

    private fun renderText(text: String, sizeBytes: Int): ContentClassification.Text {
        // lineCount is taken before truncation, and a trailing newline adds an empty last element,
        // so "a\nb\n" counts 3.
        val lines = text.split("\n")
        val lineLimited = lines.size > maxRenderedLines
        // Lines are cut first, then code points are counted on what remains. With limits of 2
        // lines and 5 characters, "abc\ndef\nghi" becomes "abc\ndef" and then "abc\nd", because
        // the newline counts; the result is marked truncated.
        val afterLines = if (lineLimited) lines.take(maxRenderedLines).joinToString("\n") else text
        val charLimited = afterLines.codePointCount(0, afterLines.length) > maxRenderedCharacters
        val prepared = if (charLimited) {
            // offsetByCodePoints keeps a surrogate pair whole at the cut.
            afterLines.substring(0, afterLines.offsetByCodePoints(0, maxRenderedCharacters))
        } else {
            afterLines
        }
        return ContentClassification.Text(
            sizeBytes = sizeBytes,
            renderedText = prepared,
            lineCount = lines.size,
            isTruncated = lineLimited || charLimited,
        )
    }

    /**
     * The caps apply to raw text lines before parsing, so a quoted field that spans lines uses
     * several lines of the budget. If the cut falls inside quotes, the unclosed field runs to the
     * end and is kept.
     */
    private fun renderCsv(text: String, sizeBytes: Int): ContentClassification.Csv {
        val lines = text.split("\n")
        val lineLimited = lines.size > maxRenderedLines
        val afterLines = if (lineLimited) lines.take(maxRenderedLines).joinToString("\n") else text
        val charLimited = afterLines.codePointCount(0, afterLines.length) > maxRenderedCharacters
        val prepared = if (charLimited) {
            afterLines.substring(0, afterLines.offsetByCodePoints(0, maxRenderedCharacters))
        } else {
            afterLines
        }
        return ContentClassification.Csv(
            sizeBytes = sizeBytes,
            rows = parseCsv(prepared),
            isTruncated = lineLimited || charLimited,
        )
    }

    /** Minimal RFC 4180 parser: quoted fields, "" escapes, delimiters, and CRLF. */
    private fun parseCsv(text: String): List<List<String>> {
        val rows = mutableListOf<List<String>>()
        var currentRow = mutableListOf<String>()
        var currentField = StringBuilder()
        var inQuotes = false
        var i = 0
        // Single pass over chars, where inQuotes decides whether a comma, CR or LF is data or a
        // separator.
        while (i < text.length) {
            val c = text[i]
            if (inQuotes) {
                when {
                    // A doubled quote inside quotes emits one quote and skips the second, so
                    // "a""b" yields a"b.
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> {
                        currentField.append('"')
                        i++
                    }
                    // A lone quote only ends quoting; characters after it up to the next comma are
                    // still appended to the same field.
                    c == '"' -> inQuotes = false
                    else -> currentField.append(c)
                }
            } else {
                // A quote opens quoting even mid-field, so ab"c,d" yields the single field abc,d.
                when (c) {
                    '"' -> inQuotes = true
                    ',' -> {
                        currentRow.add(currentField.toString())
                        currentField = StringBuilder()
                    }
                    '\r' -> {
                        // swallow; the following '\n' (if any) ends the row
                    }
                    '\n' -> {
                        // An empty line yields a row holding one empty field.
                        currentRow.add(currentField.toString())
                        currentField = StringBuilder()
                        rows.add(currentRow)
                        currentRow = mutableListOf()
                    }
                    else -> currentField.append(c)
                }
            }
            i++
        }
        // Flush the final field/row if the text does not end with a newline.
        if (currentField.isNotEmpty() || currentRow.isNotEmpty()) {
            // Empty text returns no rows, and text ending in a newline adds no extra row because
            // both buffers are empty after it; "a," with no newline flushes a row of "a" and "".
            currentRow.add(currentField.toString())
            rows.add(currentRow)
        }
        return rows
    }

    private companion object {
        const val NUL_BYTE: Byte = 0x00
        val PNG_SIGNATURE =
            byteArrayOf(0x89.toByte(), 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)
        val GIF87A_SIGNATURE = "GIF87a".toByteArray(Charsets.US_ASCII)
        val GIF89A_SIGNATURE = "GIF89a".toByteArray(Charsets.US_ASCII)
        val RIFF_SIGNATURE = "RIFF".toByteArray(Charsets.US_ASCII)
        val WEBP_SIGNATURE = "WEBP".toByteArray(Charsets.US_ASCII)
        val PDF_SIGNATURE = "%PDF-".toByteArray(Charsets.US_ASCII)
        /**
         * Charset.forName throws when the class is initialised if the runtime lacks EUC-KR.
         */
        val EUC_KR: Charset = Charset.forName("EUC-KR")

        const val LFS_POINTER_MAX_BYTES = 1024
        const val LFS_VERSION_LINE = "version https://git-lfs.github.com/spec/v1"
        /**
         * The oid must be exactly 64 lowercase hex characters; the size pattern rejects leading
         * zeros except a lone 0.
         */
        val LFS_OID_LINE = Regex("^oid sha256:([0-9a-f]{64})\$")
        val LFS_SIZE_LINE = Regex("^size (0|[1-9][0-9]*)\$")
    }
}
