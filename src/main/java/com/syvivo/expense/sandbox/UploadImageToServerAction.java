/*
 * Uploads a receipt image as a Basic-authenticated multipart POST and keeps the raw XML reply for
 * later reading. The constructor builds the upload URL once, with the device ID URL-encoded as the
 * phone_uuid query value. start sends the file and stores a 200 reply in serverResponse;
 * getExpenseGUID then reads and validates the ID from that stored reply, so it is meant to be
 * called only after start returns. A 401 also raises a flag on SyncLoopService.
 */
package com.syvivo.expense.sandbox;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.multipart.FilePart;
import com.syvivo.expense.internet.http.multipart.MultipartEntity;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.ResponseParser;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.validator.IdValidator;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class UploadImageToServerAction {

    private static final String TAG = "SyviVo Expense: UploadImageToServerAction";

    private static final String RESULT_GUID = "ID";

    private String username;

    private String password;

    private String uploadImage;

    private String deviceId;

    /**
     * Body of the last 200 reply from start; it is null before any upload and after a reply with
     * any other status, and getExpenseGUID reads it.
     */
    private String serverResponse;

    public UploadImageToServerAction(Context context) {
        Settings settings = Settings.getInstance(context);
        username = settings.getLogin();
        password = settings.getPassword();
        deviceId = settings.getDeviceId();
        // A missing device ID is sent as an empty phone_uuid value, since URLEncoder.encode
        // rejects null input.
        if (deviceId == null) {
            deviceId = "";
        }
        try {
            uploadImage = URLProvider.getImageUploadURL(settings).concat("?phone_uuid=").concat(URLEncoder.encode(deviceId, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public String start(String imagePath) throws Exception {

        // Only null is rejected here; a path to a missing file is not checked at this point.
        if (imagePath == null) {
            throw new Exception("Image path is empty. Please assign new image");
        }
        HttpPost httpPost = new HttpPost(uploadImage);
        httpPost.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(username, password));

        MultipartEntity entity = new MultipartEntity();
        // The file is sent under the form field "userfile" with the name "receipt.jpg" and type
        // image/jpeg, whatever the file's real name.
        FilePart part = new FilePart("userfile", new File(imagePath), "receipt.jpg", "image/jpeg");
        entity.addPart(part);
        httpPost.setEntity(entity);

        HttpClient httpClient = null;
        try {
            httpClient = new DefaultHttpClient();
            HttpResponse res = httpClient.execute(httpPost);
            // Cleared once a response arrives, so a non-200 reply leaves no body from an earlier
            // call for getExpenseGUID to read.
            serverResponse = null;

            if (res.getStatusLine().getStatusCode() == 200) {
                serverResponse = EntityUtils.toString(res.getEntity(), "UTF-8");
            } else if (res.getStatusLine().getStatusCode() == 401) {
                // After recording the 401, the body is still null, so the generic exception below
                // is thrown as well.
                SyncLoopService.unauthorized401Caught = true;
            }
            if (serverResponse == null) {
                throw new Exception("Unexpected error. Unable to read server response. ");
            }
            Log.d(TAG, serverResponse);
            // Here the default is 0 rather than the balance actions' -1, so a missing or
            // non-numeric ReturnCode counts as success.
            int returnCode = 0;
            try {
                returnCode = Integer.parseInt(ResponseParser.getSubElementValueFromResponse(serverResponse, "ServerResponse", "ReturnCode"));
            } catch (NumberFormatException e) {
                returnCode = 0;
            }
            // A non-empty ID returns at once, ahead of the return-code checks; a reply holding an
            // ID and ReturnCode 5 still counts as a success.
            String receiptID = ResponseParser.getElementValueFromResponse(serverResponse, RESULT_GUID);
            if (receiptID.length() != 0) {
                return serverResponse;
            }

            if (returnCode > 0) {
                throw new Exception(ResponseParser.getSubElementValueFromResponse(serverResponse, "ServerResponse", "ErrorMessage"));
            } else if (returnCode < -1) {
                throw new Exception("Unexpected error. Unable to read server response. ");
            }

            // A reply with no ID and a code of 0 or -1 is still returned, and getExpenseGUID then
            // throws when it finds no valid ID.
            return serverResponse;
        } finally {
            IOUtils.safelyCloseHttpClient(httpClient);
        }
    }

    /**
     * Reads the ID element from the stored reply and returns it only if IdValidator accepts it;
     * with no stored reply, or with an invalid ID, it throws a generic read error.
     */
    public String getExpenseGUID() throws Exception {
        if (serverResponse != null) {
            String guid = ResponseParser.getElementValueFromResponse(serverResponse, RESULT_GUID);
            if (!IdValidator.isValidServerId(guid)) {
                Log.d(TAG, "getExpenseGUID: invalid expenseId detected, going to throw exception..");
                throw new Exception("ID is not available. Advanced Info: Unexpected error. Unable to read server response. ");
            }

            return guid;
        }

        throw new Exception("Unexpected error. Unable to read server response. ");
    }
}
