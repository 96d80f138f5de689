/*
 * Turns a stream into a String only when the stream is small enough and is strict UTF-8. The whole
 * stream is copied into memory before it is decoded in one pass.
 */
package com.renremex.mobile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

/**
 * Reads a picked document as strict UTF-8, up to a byte limit.
 */
final class SelectedDocumentReader {
    private SelectedDocumentReader() {}

    /**
     * Reads and closes the stream. More than maxBytes throws SOURCE_FILE_TOO_LARGE; bytes that are
     * not valid UTF-8 throw SOURCE_FILE_INVALID_UTF8 rather than being replaced.
     */
    static String readLimitedUtf8(InputStream in, int maxBytes) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream input = in) {
            // Reads in 64 KiB chunks; the size check runs on each chunk before its bytes are kept.
            byte[] buffer = new byte[65536];
            for (int read = input.read(buffer); read >= 0; read = input.read(buffer)) {
                // Exactly maxBytes passes and one byte more fails, without the rest being read.
                // For example, with maxBytes 100000, chunks of 65536 and then 34465 make 100001,
                // which throws.
                if (bytes.size() + read > maxBytes) {
                    throw new IOException("SOURCE_FILE_TOO_LARGE");
                }
                bytes.write(buffer, 0, read);
            }
        }
        try {
            return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes.toByteArray()))
                .toString();
        } catch (CharacterCodingException e) {
            throw new IOException("SOURCE_FILE_INVALID_UTF8");
        }
    }
}
