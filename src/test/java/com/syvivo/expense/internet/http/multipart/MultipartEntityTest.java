/*
 * Builds a multipart form-data entity with one file part and checks four things about it: its
 * content type, its exact body bytes, its declared length, and that its content stream replays the
 * same body. A second test checks that building a file part from an empty path throws
 * FileNotFoundException.
 */
package com.syvivo.expense.internet.http.multipart;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MultipartEntityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The receipt upload body: one part with its headers and the file's exact bytes. */
    @Test
    public void receiptUploadBody() throws Exception {
        // The bytes include CR, LF, two dashes and a zero byte, so the exact comparison below
        // fails if the file content is altered or handled as text.
        final byte[] image = { (byte) 0xFF, (byte) 0xD8, '\r', '\n', '-', '-', 0, (byte) 0xD9 };
        final File file = tmp.newFile("image.jpg");
        final FileOutputStream fos = new FileOutputStream(file);
        fos.write(image);
        fos.close();

        final MultipartEntity entity = new MultipartEntity();
        entity.addPart(new FilePart("userfile", file, "receipt.jpg", "image/jpeg"));

        final String contentType = entity.getContentType().getValue();
        assertTrue(contentType, contentType.startsWith("multipart/form-data; boundary="));
        // Takes everything after the first '=', so for "multipart/form-data; boundary=xyz" the
        // boundary is "xyz".
        final String boundary = contentType.substring(contentType.indexOf('=') + 1);
        assertFalse(boundary.isEmpty());

        final ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(("--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"userfile\"; filename=\"receipt.jpg\"\r\n"
                + "Content-Type: image/jpeg\r\n\r\n").getBytes("US-ASCII"));
        expected.write(image);
        // The body ends with CRLF, then the boundary closed by two dashes, then a final CRLF.
        expected.write(("\r\n--" + boundary + "--\r\n").getBytes("US-ASCII"));

        final ByteArrayOutputStream written = new ByteArrayOutputStream();
        entity.writeTo(written);
        assertArrayEquals(expected.toByteArray(), written.toByteArray());
        // The declared length must match the bytes actually written, or the Content-Length header
        // would misstate the body.
        assertEquals(written.size(), entity.getContentLength());

        // repeatable: a retry sends the same body again
        assertTrue(entity.isRepeatable());
        final InputStream again = entity.getContent();
        final ByteArrayOutputStream reread = new ByteArrayOutputStream();
        // Reads one byte at a time until read() returns -1 at the end of the stream.
        for (int b; (b = again.read()) != -1;) {
            reread.write(b);
        }
        assertArrayEquals(written.toByteArray(), reread.toByteArray());
    }

    /** The uploaders pass an empty or stale path on; it fails before any request is sent. */
    @Test(expected = FileNotFoundException.class)
    public void missingImageFileIsRefused() throws Exception {
        new FilePart("userfile", new File(""), "receipt.jpg", "image/jpeg");
    }
}
