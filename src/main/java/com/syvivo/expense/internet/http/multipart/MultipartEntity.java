package com.syvivo.expense.internet.http.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.entity.AbstractHttpEntity;

/**
 * A multipart/form-data request body made of the added parts, each opened by the entity's
 * boundary, and closed by the closing boundary. Repeatable, since the parts are read anew on
 * every write.
 */
public class MultipartEntity extends AbstractHttpEntity {

	private final Boundary boundary = new Boundary();
	private final List<Part> parts = new ArrayList<Part>();

	public MultipartEntity() {
		setContentType("multipart/form-data; boundary=" + boundary.getBoundary());
	}

	public void addPart(Part part) {
		parts.add(part);
	}

	public boolean isRepeatable() {
		return true;
	}

	public boolean isStreaming() {
		return false;
	}

	/** -1 (unknown) when any part cannot tell its length. */
	public long getContentLength() {
		long total = boundary.getClosingBoundary().length;
		for (Part part : parts) {
			long len = part.getContentLength(boundary);
			if (len < 0) {
				return -1;
			}
			total += len;
		}
		return total;
	}

	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException {
		for (Part part : parts) {
			part.writeTo(out, boundary);
		}
		out.write(boundary.getClosingBoundary());
		out.flush();
	}
}
