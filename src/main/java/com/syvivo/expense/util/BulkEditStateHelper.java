/*
 * Saves a list of item ids as colon-separated decimal text in one app-private file, and parses the
 * file back into Longs. Both public methods are static synchronized, so a save and a read never
 * interleave. I/O and parse errors are logged, not thrown.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.util.CharArrayBuffer;

/**
 * Persists the ids of the items selected in 'bulk edit' mode to a private file and reads them back,
 * so that the selection can be restored later.
 */
public class BulkEditStateHelper {
	
	private static final String TAG = "SyviVo Expense: BulkEditStateHelper";
	
	private static final String FILE_NAME = "bulk_edit_selected_item_ids.txt";
	private static final String JOINER = ":";
	
	public static synchronized List<Long> getIds(Context context) {
		log("getIds: entered");
		List<Long> result = new ArrayList<Long>();
		Reader reader = null;
		String data = null;
		try {
			reader = new InputStreamReader(new BufferedInputStream(context.openFileInput(FILE_NAME), 2048));
			log("getIds: file is present");
			CharArrayBuffer buffer = new CharArrayBuffer(1024);
			char [] cbuf = new char[1024];
			int i = 0;
			// Reads in 1024-char chunks until the end of the stream, so files longer than one
			// chunk are read in full.
			while ((i = reader.read(cbuf)) != -1) {
				buffer.append(cbuf, 0, i);
			}
			data = buffer.toString();
		} catch (FileNotFoundException e) {
			log("getIds: file not found: " + e);
		} catch (IOException e) {
			log("getIds: failed to read file: " + e);
		} finally {
			IOUtils.safelyCloseCloseable(reader);
		}
		
		log("getIds: data = " + StringHelper.getForToString(data));
		
		if (TextUtils.isEmpty(data)) {
			log("getIds: data is empty, so returning an empty collection..");
			return result;
		}
		
		// A bad entry stops parsing, but ids parsed before it are kept, so "12:x:3" returns [12].
		try {
			// A single id has no colon, so "5" gives [5], while "12:7:3" splits into [12, 7, 3].
			if (data.indexOf(JOINER) == -1) {
				result.add(Long.parseLong(data));
			} else {
				for (String value : TextUtils.split(data, JOINER)) {
					result.add(Long.parseLong(value));
				}
			}
		} catch (Exception e) {
			log("getIds: failed to parse data: " + e);
		}
		log("getIds: returning " + Arrays.toString(result.toArray()));
		return result;
	}
	
	public static synchronized void saveIds(Context context, List<Long> ids) {
		log("saveIds: entered");
		// Copies ids first so the loop works over a snapshot of the caller's list. A null list
		// throws here, outside the try.
		List<Long> data = new ArrayList<Long>(ids.size());
		data.addAll(ids);
		OutputStream out = null;
		try {
			// MODE_PRIVATE replaces any existing content. An empty list leaves an empty file,
			// which getIds reads as no ids.
			out = new BufferedOutputStream(context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE), 2048);
			int i = 0;
			int size = data.size();
			byte[] delimiter = JOINER.getBytes();
			for (Long expenseId : data) {
				out.write(expenseId.toString().getBytes());
				// The delimiter goes after every id but the last, so [12, 7, 3] becomes "12:7:3"
				// with no trailing colon.
				if (i < size - 1) {
					out.write(delimiter);
				}
				i++;
			}
			out.flush();
			log("saveIds: saveIds");
		} catch (Exception e) {
			log("saveIds: failed to save data: " + e);
		} finally {
			IOUtils.safelyCloseCloseable(out);
		}
	}
	
	private static void log(String message) {
		Log.d(TAG, message);
	}
}
