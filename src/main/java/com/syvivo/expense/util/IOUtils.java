/*
 * Static helpers for the app's file handling: streaming, copying and reading files, checking
 * external storage state and free space, and naming new receipt image files. Every app path comes
 * from the external storage root, read once when the class loads, and sits under an app folder
 * that holds an images subfolder and a log file. New image names come from the current millisecond
 * and are retried until no file with that name exists. The name generators do not create the
 * images folder; createAppImagesDir does.
 */
package com.syvivo.expense.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import org.apache.http.client.HttpClient;

/**
 * Static file helpers. All app paths sit under a "syvivo" directory on external storage.
 */
public class IOUtils {

  private static final String TAG = "SyviVo Expense: IOUtils";
  
  public static final String JPG_EXT  = ".jpg";
  public static final String JPEG_EXT = ".jpeg";
  public static final String PNG_EXT  = ".png";
  public static final String RECEIPT_EXT = ".receipt";
  
  private static final String TMP_EXT = ".tmp";
  
  /**
   * Read once when the class loads, so every path built from it below stays fixed for the life of
   * the process.
   */
  private static final File SDCARD_ROOT    = Environment.getExternalStorageDirectory();
  private static final File OS_DATA_DIR    = Environment.getDataDirectory();
  private static final char SEP            = File.separatorChar;
  private static final String APP_ROOT_DIR = SDCARD_ROOT.getPath() + SEP + "syvivo";
  
  private static final String IMAGES_DIR     = APP_ROOT_DIR + SEP + "images";
  public  static final File   FILE_IMAGES_DIR = new File(IMAGES_DIR);
  
  private static final String FILE_LOG_PATH        = APP_ROOT_DIR + SEP + "expense_logcat.txt";
  public  static final File   FILE_LOG            = new File(FILE_LOG_PATH);  
  private static final File   FILE_APP_ROOT_DIR    = new File(APP_ROOT_DIR);
  
  
  public static final String LINE_SEPARATOR = System.getProperty("line.separator");
  
  
  // assumes caller takes care of '=null' checks
  public static void saveFile(File dstFile, InputStream is) throws IOException {
    // Copies the stream to dstFile in 1 KB chunks and overwrites any existing content. Both the
    // output and the caller's input stream are closed in finally, so the input is consumed and
    // closed whether the copy succeeds or fails.
    FileOutputStream fos = null;
    try {
      try {
        fos = new FileOutputStream(dstFile);
      } catch (FileNotFoundException e) {
        Log.e(TAG, "saveFile: " + "'" + dstFile + "'" + " cannot be opened for writing", e);
        // Rethrows after logging so the caller still sees the failure.
        throw e;
      }
      
      byte buf[] = new byte[1024];
      int len;
      
      try {
        while ((len = is.read(buf)) > 0) {
          fos.write(buf, 0, len);
        }
        
        fos.flush();
      } catch (IOException e) {
        Log.e(TAG, "saveFile: failed to save " + "'" + dstFile + "'", e);
        throw e;
      }
    } finally {
      safelyCloseCloseable(fos);
      safelyCloseCloseable(is);
    }
  }
  
  // assumes caller takes care of '=null' checks
  public static byte[] getFileData(String fileName) throws IOException {
    // Passing a null Context makes fileName a plain filesystem path rather than an app-private
    // file name.
    return getFileData(null, fileName);
  }
  
  // assumes caller takes care of '=null' checks
  public static boolean isPathOnSdCard(File file) {
    // A plain text prefix test on the path strings; it does not resolve the paths first.
    return file.getPath().startsWith(SDCARD_ROOT.getPath());
  }
  
  // assumes caller takes care of '=null' checks
  public static long getFileSize(String fileName) {
    // File.length() returns 0 for a missing file, so absence and emptiness look the same here.
    return new File(fileName).length();
  }
  
  public static void copyFile(File srcFile, File dstFile) throws IOException {
    FileChannel src = null;
    FileChannel dst = null;
    
    // Set only when this call created dstFile, so a destination that already existed is never
    // deleted on failure.
    boolean cleanup = false;
    try {
      src = new FileInputStream(srcFile).getChannel();
      
      if (!dstFile.exists()) {
        dstFile.createNewFile();
        cleanup = true;
      }
      
      dst = new FileOutputStream(dstFile).getChannel();
      
      // Transfers the whole source, from position 0 up to its current size.
      dst.transferFrom(src, 0, src.size());
    } catch (Exception e) {
      safelyCloseCloseable(src);
      safelyCloseCloseable(dst);
      
      if (cleanup) {
        try {
          dstFile.delete();
        } catch (Exception ex) {
          Log.e(TAG, "copyFile: failed to cleanup destFile " + dstFile, ex);
        }
      }
      
      // Runtime exceptions pass through unchanged. The try block can only throw checked
      // IOExceptions, so the cast below holds for every other case.
      if (e instanceof RuntimeException) throw (RuntimeException) e;
      throw (IOException) e;
    } finally {
      safelyCloseCloseable(src);
      safelyCloseCloseable(dst);
    }
  }
  
  public static byte[] getFileData(Context c, String folder) throws IOException {
    FileInputStream fin = null;
    
    try {
      // Without a Context the argument is opened as a filesystem path; with one it names an
      // app-private file through openFileInput.
      if (c==null) fin = new FileInputStream(folder);
      else fin = c.openFileInput(folder);

      BufferedInputStream bin = new BufferedInputStream(fin);

      if (bin.available()<0) {
        return null;
      }

      // Sizes the array from what available() reports and fills it with a single read.
      byte[] data = new byte[bin.available()];

      bin.read(data);
      
      return data;
    } finally {
      safelyCloseCloseable(fin);
    }
  }

  public static void safelyCloseCloseable(Closeable c) {
    // Ignores null and swallows close errors, so it can sit in finally blocks without hiding the
    // original exception.
    if (c!=null) try { c.close(); } catch(IOException e){}
  }

  public static void safelyCloseHttpClient(HttpClient hc) {
    // Shutting down the connection manager releases every connection the client holds.
    if (hc!=null) hc.getConnectionManager().shutdown();
  }
  
  public static boolean isFilePresent(String path) {
    return new File(path).exists();
  }
  
  public static boolean deleteFile(String path) {
    return new File(path).delete();
  }
  
  public static boolean isSDCardWritable() {
    // True only for a read-write mount; a read-only mount is reported by isSDCardReadOnly instead.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  public static boolean isSDCardReadOnly() {
    return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
  }
  
  public static boolean isSDCardReadable() {
    return isSDCardWritable() || isSDCardReadOnly();
  }
  
  public static boolean isAppRootDirPresent() {
    return FILE_APP_ROOT_DIR.exists();
  }
  
  public static boolean isAppImagesDirPresent() {
    return FILE_IMAGES_DIR.exists();
  }
  
  /**
   * Returns a path only and creates no file; it keeps drawing new timestamp names until one is not
   * on disk.
   */
  public static File generateNewImageFile() {
    File result = new File(generateImagePath());
    
    while (result.exists()) result = new File(generateImagePath());
    
    return result;
  }
  
  /**
   * Same retry loop, but names end in ".receipt.tmp".
   */
  public static File generateNewTmpImageFile() {
    File result = new File(generateTmpImagePath());
    
    while (result.exists()) result = new File(generateTmpImagePath());
    
    return result;
  }
  
  public static void createAppImagesDir() {
    // mkdirs also creates the app root folder if it is missing; the boolean result is ignored.
    FILE_IMAGES_DIR.mkdirs();
  }
  
  /**
   * The suffix test is case-sensitive, so ".JPG" does not match. ".receipt" counts as an image
   * because generated image names use it.
   */
  public static boolean isImageExtension(String name) {
    return name.endsWith(IOUtils.JPG_EXT) ||
           name.endsWith(IOUtils.JPEG_EXT) ||
           name.endsWith(IOUtils.PNG_EXT) ||
           name.endsWith(IOUtils.RECEIPT_EXT);
  }
  
  public static long getAvailableSpace(String path) {
    Log.d(TAG, "getAvailableSpace: path = '" + path + "'");
    
    StatFs stat = new StatFs(path);

    // The 1L factor forces long arithmetic. For example, 4096-byte blocks times 1,000,000 free
    // blocks is 4,096,000,000, which would overflow int.
    return 1L * stat.getBlockSize() * stat.getAvailableBlocks();
  }
  
  public static long getAvailableSpace(File path) {
    return getAvailableSpace(path.getPath());
  }
  
  public static long getAvailableSDCardSpace() {
    return getAvailableSpace(SDCARD_ROOT);
  }
  
  public static long getAvailableInternalStorageSpace() {
    return getAvailableSpace(OS_DATA_DIR);
  }
  
  private static String generateImagePath() {
    try {
      // The 1 ms pause makes back-to-back calls less likely to read the same millisecond; the
      // exists() loops in the callers handle any repeat. An interrupt is ignored.
      Thread.sleep(1);
    } catch (InterruptedException e) { /*ignored*/ }
    
    StringBuilder sb = new StringBuilder(48);
    
    // Produces IMAGES_DIR + separator + millis + ".receipt", e.g.
    // ".../syvivo/images/1234567890123.receipt".
    return sb
      .append(IMAGES_DIR)
      .append(SEP)
      .append(System.currentTimeMillis())
      .append(RECEIPT_EXT)
    .toString();
  }
  
  private static String generateTmpImagePath() {
    return generateImagePath() + TMP_EXT;
  }
}
