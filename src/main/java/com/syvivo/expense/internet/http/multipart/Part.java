/*
 * Contract for a multipart body piece that reports its length and writes itself with a boundary.
 */
package com.syvivo.expense.internet.http.multipart;

import java.io.IOException;
import java.io.OutputStream;

public interface Part{

	public abstract long getContentLength(Boundary boundary);
	public abstract void writeTo(OutputStream out, Boundary boundary)
			throws IOException;

}
