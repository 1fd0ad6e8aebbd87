/*
 * Synchronizes one expense with the server through GET requests and a multipart POST that carry
 * the login credentials from Settings. needAdd decides, partly by re-reading the stored copy from
 * the database, whether the expense still lacks a server record. addBlank asks the server for an
 * empty record and stores the returned ID on the item. edit sends the item's fields and then, when
 * needed, its receipt image. The Expense object is the shared state: these methods write its
 * server ID, receipt reader status and sync flags. Each reply must carry ServerResponse ReturnCode
 * 0, otherwise its ErrorMessage is raised inside the method's own exception type.
 */
package com.syvivo.expense.workflowstates;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.exception.NoInternetException;
import com.syvivo.expense.internet.http.multipart.FilePart;
import com.syvivo.expense.internet.http.multipart.MultipartEntity;
import com.syvivo.expense.internet.http.util.HttpUtil;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.sandbox.serversync.EditParamsHelper;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.StringHelper;
import com.syvivo.expense.util.db.DBHelper;
import com.syvivo.expense.util.validator.IdValidator;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class AccelerateHelper {

    private static final String LOG_TAG = "SyviVo Expense: " + AccelerateHelper.class.getSimpleName();

    /**
     * Returns true when the item has no server ID and is new, or its stored copy also has none, or
     * its row is missing. Example: an item that is not new, with an empty server ID, whose stored
     * copy has ID "123" yields false, and the in-memory item now carries "123" like the database
     * does.
     */
    public static boolean needAdd(Expense item, Context c) throws FatalAccelerateException {
        log("needAdd: entered");
        boolean needAdd;
        if (TextUtils.isEmpty(item.getExpenseIdOnServer())) {
            if (!item.isNewRecord()) {
                // item - not new, test if it already is on server
                DBHelper dbHelper = new DBHelper(c);
                try {
                    // A failure here lands in the outer catch, and cleanup in finally runs whether
                    // the database opened or the lookup threw.
                    dbHelper.establishDb(false);
                    try {
                        Expense savedItem = dbHelper.getExpense(item.getId());
                        String serverID = savedItem.getExpenseIdOnServer();
                        if (TextUtils.isEmpty(serverID)) {
                            needAdd = true; // not on server - need add
                        } else {
                            needAdd = false; // already on server
                            item.setExpenseIdOnServer(serverID); // let it knows that it is on server here
                        }
                    } catch (DBHelper.RecordNotFoundException e) {
                        // item was not found - strange: make Add
                        log("needAdd: record not found in DB");
                        needAdd = true;
                    } catch (DBHelper.GetExpenseSQLException e) {
                        // error getting item
                        log("needAdd: failed to get item from DB", e);
                        // A read error is made fatal rather than answered with true, so the caller
                        // never mistakes it for a missing record, which does give true.
                        throw new FatalAccelerateException(e);
                    }
                } catch (DBHelper.EstablishDBException e) {
                    // error opening DB
                    log("needAdd: failed to get DBHelper", e);
                    throw new FatalAccelerateException(e);
                } finally {
                    dbHelper.cleanup();
                }
            } else {
                // new item - not on server yet -> make Add
                needAdd = true;
            }
        } else {
            // item is on server - make Edit
            needAdd = false;
        }
        return needAdd;
    }

    /**
     * Writes the returned ID into item only when the request succeeds, ReturnCode is 0 and the ID
     * passes IdValidator; otherwise item is untouched. Failures arrive as AddBlankException
     * wrapping the transport exception, ParseResponseException, UnsuccessException with the server
     * text, or InvalidServerIdException.
     */
    public static void addBlank(Expense item, Settings settings, Context c) throws AddBlankException {
        log("addBlank: entered");
        final String response;
        HttpClient httpClient = null;
        try {
            HttpGet get = new HttpGet(URLProvider.getAddBlankExpenseURL(settings));
            HttpUtil.setCredentials(settings.getLogin(), settings.getPassword(), get);

            httpClient = new DefaultHttpClient();

            // The connectivity check sits inside the try, so NoInternetException reaches the
            // caller wrapped in AddBlankException, not as itself.
            checkInternet(c);

            HttpResponse hr = httpClient.execute(get);

            HttpUtil.checkHttpResponseCode(hr);

            // The whole body is read into a String before finally closes the client, so the
            // parsing below no longer needs the connection.
            response = EntityUtils.toString(hr.getEntity(), "UTF-8");
        } catch (Exception e) {
            throw new AddBlankException(e);
        } finally {
            IOUtils.safelyCloseHttpClient(httpClient);
        }
        log("addBlank: got response:\n" + response);
        final int returnCode;
        try {
            // A missing or non-numeric ReturnCode makes parseInt throw NumberFormatException,
            // which is mapped to ParseResponseException.
            returnCode = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(response,
                    "ServerResponse", "ReturnCode"));
        } catch (NumberFormatException e1) {
            log("addBlank: could not parse ReturnCode");
            throw new AddBlankException(new ParseResponseException(e1));
        }
        if (returnCode != 0) {
            final String errorMsg = ResponseParser.getSubElementValueFromResponse(response,
                    "ServerResponse",
                    "ErrorMessage");
            log("addBlank: ErrorMessage: '" + errorMsg + "'");
            throw new AddBlankException(new UnsuccessException(errorMsg));
        }

        String serverID;
        serverID = ResponseParser.getElementValueFromResponse(response,
                "ID");
        // A rejected ID is never stored, so the item keeps having no server ID.
        if (!IdValidator.isValidServerId(serverID)) {
            log("addBlank: invalid expenseId detected");
            throw new AddBlankException(new InvalidServerIdException());
        }

        item.setExpenseIdOnServer(serverID);

        log("addBlank: passed OK");
    }

    /**
     * Runs a GET that sends the item's fields, then a multipart POST of the image only when
     * imagePath is non-empty and the image is not yet marked uploaded. The item is marked synced
     * with the current time only after every request that ran succeeded; if the field edit
     * succeeds but the upload fails, the first request has already been accepted while the item
     * stays unsynced.
     */
    public static void edit(Expense item, Settings settings, Context c) throws EditItemException {
        log("edit: entered");
        String params = EditParamsHelper.getParams(item, settings);
        String username = settings.getLogin();
        String password = settings.getPassword();
        final String response;
        HttpClient httpClient = null;
        try {
            // params is concatenated as-is onto the edit URL, with no separator or encoding added
            // here.
            HttpGet get = new HttpGet(URLProvider.getEditExpenseURL(settings) + params);
            HttpUtil.setCredentials(username, password, get);

            httpClient = new DefaultHttpClient();

            checkInternet(c);

            HttpResponse hr = httpClient.execute(get);

            HttpUtil.checkHttpResponseCode(hr);

            response = EntityUtils.toString(hr.getEntity(), "UTF-8");
        } catch (Exception e) {
            throw new EditItemException(e);
        } finally {
            IOUtils.safelyCloseHttpClient(httpClient);
        }
        log("edit: got response:\n" + response);
        final int returnCode;
        try {
            returnCode = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(response,
                    "ServerResponse", "ReturnCode"));
        } catch (NumberFormatException e1) {
            log("edit: could not parse ReturnCode");
            throw new EditItemException(new ParseResponseException(e1));
        }
        if (returnCode != 0) {
            final String errorMsg = ResponseParser.getSubElementValueFromResponse(response,
                    "ServerResponse",
                    "ErrorMessage");
            log("edit: ErrorMessage: '" + errorMsg + '\'');
            throw new EditItemException(new UnsuccessException(errorMsg));
        }

        final String imagePath = item.getImagePath();
        final boolean imageUploadedToServer = item.isImageUploadedToServer();
        log("edit: imagePath => " + StringHelper.getForToString(imagePath)
                + "\n    imageUploadedToServer => " + imageUploadedToServer);
        if (!TextUtils.isEmpty(imagePath) && !imageUploadedToServer) {
            log("edit: going to upload image..");

            // 6 - STATUS_MARKED_FOR_UPLOAD
            boolean wasMarkedForUploadStatus = item.getReceiptReaderStatus() == 6;
            final String response2;
            HttpPost post;
            try {
                // The image targets the record named by the item's server ID, so edit needs that
                // ID set beforehand, by addBlank or needAdd.
                String url = URLProvider.getEditExpenseImageURL(settings) + "?ID="
                        + item.getExpenseIdOnServer();
                post = new HttpPost(url);

                HttpUtil.setCredentials(username, password, post);

                MultipartEntity multipartEntity = new MultipartEntity();

                // The file is sent in form field userfile under the fixed name receipt.jpg and
                // JPEG type, whatever the local file is called.
                FilePart filePart = new FilePart("userfile", new File(imagePath),
                        "receipt.jpg", "image/jpeg");

                multipartEntity.addPart(filePart);

                post.setEntity(multipartEntity);

                // A fresh client is needed because the first one was closed in the finally above;
                // this one is closed by the finally below.
                httpClient = new DefaultHttpClient();

                checkInternet(c);

                HttpResponse hr = httpClient.execute(post);

                HttpUtil.checkHttpResponseCode(hr);

                response2 = EntityUtils.toString(hr.getEntity(), "UTF-8");
            } catch (Exception e) {
                // Transport failures, NoInternetException included, become UploadImageException;
                // since it extends EditItemException, a caller catching EditItemException also
                // receives image failures and can tell them apart with instanceof.
                log("edit: failed to upload image: " + e);
                if (wasMarkedForUploadStatus) {
                    fixReceiptReaderStatus(item);
                }
                throw new UploadImageException(e);
            } finally {
                IOUtils.safelyCloseHttpClient(httpClient);
            }
            log("edit: got response from image upload:\n" + response2);
            final int returnCode2;
            try {
                returnCode2 = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(response2,
                        "ServerResponse", "ReturnCode"));
            } catch (NumberFormatException e1) {
                log("edit: image upload - could not parse ReturnCode");
                if (wasMarkedForUploadStatus) {
                    fixReceiptReaderStatus(item);
                }
                throw new UploadImageException(new ParseResponseException(e1));
            }
            if (returnCode2 != 0) {
                final String errorMsg2 = ResponseParser.getSubElementValueFromResponse(response2,
                        "ServerResponse",
                        "ErrorMessage");
                log("edit: image upload - ErrorMessage: '" + errorMsg2 + '\'');
                if (wasMarkedForUploadStatus) {
                    fixReceiptReaderStatus(item);
                }
                throw new UploadImageException(new UnsuccessException(errorMsg2));
            }
            // Set only after ReturnCode 0, so after any failure the condition above still holds
            // and a later edit call attempts the upload again.
            item.setImageUploadedToServer(true);
            if (wasMarkedForUploadStatus) {
                // 7 - STATUS_WAITING_READER_RESULT
                item.setReceiptReaderStatus(7);
                log("edit: item was in STATUS_MARKED_FOR_UPLOAD, changed to STATUS_WAITING_READER_RESULT");
            }
            log("edit: uploaded image: OK");
            item.setSyncedWithServer(true);
            item.setSyncedWithServerAt(System.currentTimeMillis());
        } else {
            // No image to send, so the field edit alone completes the sync.
            item.setSyncedWithServer(true);
            item.setSyncedWithServerAt(System.currentTimeMillis());
        }
        log("edit: passed OK");
    }

    /**
     * Called from each of the three upload failure paths in edit, and only when the status was 6
     * when the upload began.
     */
    private static void fixReceiptReaderStatus(Expense item) {
        // 2 - STATUS_SUBMIT_INPROGRESS
        item.setReceiptReaderStatus(2);
        log("edit: item was in STATUS_MARKED_FOR_UPLOAD, changed to STATUS_SUBMIT_INPROGRESS");
    }

    /**
     * Each caller runs this after building its request and just before execute; the exception
     * carries an empty message.
     */
    private static void checkInternet(Context c) throws NoInternetException {
        if (!ConnectivityHelper.isAnyNetworkConnected(c)) {
            throw new NoInternetException("");
        }
    }

    /**
     * Error-level variant that also logs the throwable's stack trace; the one-argument variant
     * below logs at debug level.
     */
    private static void log(String msg, Throwable t) {
        Log.e(LOG_TAG, msg, t);
    }

    private static void log(String msg) {
        Log.d(LOG_TAG, msg);
    }

    public static class AddBlankException extends Exception {

        public AddBlankException(Throwable e) {
            super(e);
        }
    }


    public static class EditItemException extends Exception {

        public EditItemException(Throwable e) {
            super(e);
        }
    }

    public static class UploadImageException extends EditItemException {

        public UploadImageException(Throwable e) {
            super(e);
        }
    }


    /**
     * Holds the server's ErrorMessage as its message; getErrorMessage returns the same string as
     * getMessage.
     */
    public static class UnsuccessException extends Exception {

        public UnsuccessException(String errorMsg) {
            super(errorMsg);
        }

        public String getErrorMessage() {
            return super.getMessage();
        }
    }

    public static class ParseResponseException extends Exception {

        public ParseResponseException(Throwable e) {
            super(e);
        }
    }

    /**
     * Thrown only by needAdd, when the database cannot be opened or the stored expense cannot be
     * read.
     */
    public static class FatalAccelerateException extends Exception {

        public FatalAccelerateException(Throwable e) {
            super(e);
        }

    }

    /**
     * Has no message or cause; its type alone signals that addBlank received an ID that
     * IdValidator rejected.
     */
    public static class InvalidServerIdException extends Exception {

    }

}
