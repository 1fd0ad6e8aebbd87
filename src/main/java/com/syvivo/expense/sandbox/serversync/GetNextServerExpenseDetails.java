/*
 * Downloads the receipt image of a server expense and saves it as a new file on external storage.
 * The constructor takes credentials and the image URL from Settings. getNextServerExpenseImage
 * requests the image by numeric ID with basic authentication. On HTTP 200 with a writable SD card,
 * it writes the body to a freshly generated file, creating the app image directory first if
 * needed. It returns true only in that case, and leaves the saved path in imagePath for the caller
 * to read afterwards.
 */
package com.syvivo.expense.sandbox.serversync;

import android.content.Context;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.util.IOUtils;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class GetNextServerExpenseDetails {
	private static final String TAG = "SyviVo Expense: GetNextServerExpenseDetails";
	
	private String username;
	private String password;

	private String nextServerExpenseImageURL;
	
	/**
	 * Set only after a successful save; a failed call leaves any earlier value in place.
	 */
	public String imagePath;

	public GetNextServerExpenseDetails(Context ctx) {
		Settings settings = Settings.getInstance(ctx);
		username = settings.getLogin();
		password = settings.getPassword();

		this.nextServerExpenseImageURL = URLProvider.getGetExpenseImageURL(settings);
	}

	public boolean getNextServerExpenseImage(int iExpenseID)
			throws Exception {
		boolean result = false;
		HttpClient httpClient = null;
		try {
			StringBuilder sbURL = new StringBuilder(String.valueOf(this.nextServerExpenseImageURL));
			sbURL.append("?ID=")
				 .append(Integer.toString(iExpenseID));
			HttpGet htmlGet = new HttpGet(sbURL.toString());
			htmlGet.setHeader("Authorization", HttpAuthenticator.getBasicAuthenticationProperty(this.username, this.password));
			
			httpClient = new DefaultHttpClient();
			HttpResponse resp = httpClient.execute(htmlGet);
			if (resp.getStatusLine().getStatusCode() == 200) {
				// The file name is generated before the writability check, but the file itself is
				// created only inside it.
				File imageFile = IOUtils.generateNewImageFile();

				if (IOUtils.isSDCardWritable()) {
					Log.d(TAG, "SDCard is OK");
					if (!IOUtils.isAppImagesDirPresent()) {
						// create it
						Log.d(TAG,
								"AppImagesDir does not exist, going to create it..");
						IOUtils.createAppImagesDir();
						Log.d(TAG, "AppImagesDir created!");
					} else
						
						Log.d(TAG, "AppImagesDir is already present");
					// The directory must exist before the file can be created in it, hence the
					// check above.
					imageFile.createNewFile();

					FileOutputStream fos = new FileOutputStream(imageFile);

					// The stream is closed even if writing the entity throws; the exception still
					// propagates to the caller.
					try {
						HttpEntity entity = resp.getEntity();
						entity.writeTo(fos);
					} finally {
						fos.close();
					}
					
					this.imagePath = imageFile.getAbsolutePath();
					Log.d(TAG, "Image retrieved and stored");

				} else {
					Log.d(TAG,
							"onActivityResult: no writable SDCard, so show alert and return");
					// Returns false; the finally block still closes the client.
					return result;
				}

				
				result = true;
			} else {
				Log.i(TAG, "Failed to retrieve image");
				result = false;
			}
		} finally {
			IOUtils.safelyCloseHttpClient(httpClient);	
		}
        
		return result;
	}
	
}
