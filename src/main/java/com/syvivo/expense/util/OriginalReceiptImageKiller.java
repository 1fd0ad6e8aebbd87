/*
 * Runs on a background thread to find and delete another copy of a receipt image in the device's
 * MediaStore. It lists images added in the last 300 seconds whose recorded size equals the file at
 * imgPath, checking external storage first and then internal. It compares each candidate byte by
 * byte, newest first. It deletes the first identical one and stops searching. Any failure is
 * logged and ends the search without deleting.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class OriginalReceiptImageKiller {
  
  private static final String TAG = "SyviVo Expense: OriginalReceiptImageKiller";
  
  private static final int BUF_SIZE = 8192;
  /**
   * Seconds to look back, measured against MediaStore's DATE_ADDED, which is in seconds.
   */
  private static final int TIMEOUT  = 300;
  
  /**
   * The first argument is a lower bound on the add time; the second requires an exact byte size.
   */
  private static final String SELECTION    = MediaStore.Images.Media.DATE_ADDED + " > ? AND " + MediaStore.Images.Media.SIZE + " = ?";
  /**
   * Newest first, so the most recently added candidate is checked first.
   */
  private static final String SORT_ORDER   = MediaStore.Images.Media.DATE_ADDED + " DESC";
  private static final String[] PROJECTION = new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE, MediaStore.Images.Media.DATE_ADDED};
  
  private static final Storage[] STORAGES = new Storage[] {
    new Storage(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "external MediaStore"),
    new Storage(MediaStore.Images.Media.INTERNAL_CONTENT_URI, "internal MediaStore")
  };
  
  public static void perform(final String imgPath, final Context context) {
    // Runs off the caller's thread because the queries and byte comparisons can be slow.
    new Thread(new Runnable() {
      public void run() {
        logInfo("perform: entered with imgPath '" + imgPath + "'");
        
        try {
          if (TextUtils.isEmpty(imgPath)) {
            log("perform: imgPath is empty, so going to return..");
            return;
          }
          
          if (!IOUtils.isFilePresent(imgPath)) {
            log("perform: imgPath is not present, so going to return..");
            return;
          }
          
          long imgSize = IOUtils.getFileSize(imgPath);
          log("perform: imgPath file size = " + imgSize);
          // A zero size also covers a file that vanished after the presence check, since length()
          // returns 0 then.
          if (imgSize <= 0) {
            log("perform: invalid imgSize, so going to return..");
            return;
          }
          
          // If now is T seconds since the epoch, this selects images added after T − 300 whose
          // size equals imgSize.
          String[] selectionArgs = {String.valueOf(System.currentTimeMillis()/1000 - TIMEOUT), String.valueOf(imgSize)};
          
          for (int i=0; i<STORAGES.length; i++) {
            Storage storage = STORAGES[i];
            
            Cursor c = context.getContentResolver().query(storage.uri, PROJECTION, SELECTION, selectionArgs , SORT_ORDER);
            try {
            
            int pathIndex    = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            int sizeIndex    = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE);
            int addedAtIndex = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED);
            
            if (c.moveToFirst()) {
              do {
                String path = c.getString(pathIndex);
                long size = c.getLong(sizeIndex);
                long addedAt = c.getLong(addedAtIndex);
                
                log("perform: item to assess = { addedAt = " + addedAt + ", path = '" + path + "'" + ", size = " + NumberHelper.formatSizeInBytes(size) + " }");
                
                if (isEqualContent(imgPath, path)) {
                  log("perform: found original = '" + path + "', going to delete it..");
                  
                  IOUtils.deleteFile(path);
                  // Returning here also skips the remaining storages once one copy is deleted.
                  return;
                }
              } while (c.moveToNext());
            } else {
              log("perform: no matching images got from " + storage.name);
            }
            } finally {
              if (c != null) c.close();
            }
          }
        } catch (Exception e) {
          log("perform: failed", e);
        } finally {
          // Logged on every exit, including the early returns above.
          log("perform: passed");
        }
      }
    }).start();
  }
  
  private static boolean isEqualContent(String path1, String path2) throws IOException {
    log("compare: entered");
    
    File file1 = new File(path1);
    File file2 = new File(path2);
    
    // Different lengths settle the case without opening either file.
    if (file1.length() != file2.length()) return false;
    
    FileInputStream in1 = null;
    FileInputStream in2 = null; 
    try {
      in1 = new FileInputStream(file1);
      in2 = new FileInputStream(file2);
      
      byte[] buf1 = new byte[BUF_SIZE];
      byte[] buf2 = new byte[BUF_SIZE];
      int len;
      // Reads imgPath in 8 KB chunks, reads the same amount from the candidate, and compares only
      // the first len bytes.
      while ((len = in1.read(buf1)) > 0) {
        in2.read(buf2);
        if (!equals(buf1, buf2, len)) return false;
      }
      return true;
    } catch (IOException e) {
      // Also covers a file that cannot be opened; either way the answer is false.
      log("compare: failed", e);
    } finally {
      IOUtils.safelyCloseCloseable(in1);
      IOUtils.safelyCloseCloseable(in2);
    }
    
    return false;
  }
  
  private static boolean equals(byte[] array1, byte[] array2, int length) {
    // Compares only the first length bytes; anything after them in either buffer is ignored.
    for (int i = 0; i < length; i++) {
      if (array1[i] != array2[i]) return false;
    }
    
    return true;
  }
  
  private static void log(String msg) {
    Log.d(TAG, msg);
  }
  
  private static void logInfo(String msg) {
    Log.i(TAG, msg);
  }
  
  private static void log(String msg, Throwable tr) {
    Log.e(TAG, msg, tr);
  }
  
  
  /**
   * Pairs a MediaStore content URI with a label used in log messages.
   */
  private static class Storage {
    Uri uri;
    String name;
    
    public Storage(Uri uri, String name) {
      this.uri = uri;
      this.name = name;
    }
  }
}
