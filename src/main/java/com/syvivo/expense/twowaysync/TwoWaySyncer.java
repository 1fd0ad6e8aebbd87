/*
 * Pulls expense edits made on the server into the local database, and pushes back local expenses
 * whose device copy is newer. perform first asks the server for a list of changed expense IDs,
 * each with how many seconds ago it changed, and drops the one open in the editor. It then splits
 * the rest into device-wins and server-wins by comparing timestamps: device winners are pushed
 * through OneWayServerSync, and server winners have their details fetched in chunks of 50, parsed,
 * and inserted or merged into local rows. Images are downloaded last. Every HTTP call sends basic
 * auth from Settings and sets SyncLoopService.unauthorized401Caught on a 401 during a sync-loop
 * run.
 */
package com.syvivo.expense.twowaysync;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.R;
import com.syvivo.expense.Settings;
import com.syvivo.expense.internet.http.util.HttpAuthenticator;
import com.syvivo.expense.internet.http.util.URLProvider;
import com.syvivo.expense.model.Expense;
import com.syvivo.expense.model.TimeMeasure;
import com.syvivo.expense.sandbox.serversync.OneWayServerSync;
import com.syvivo.expense.sandbox.serversync.SyncLoopService;
import com.syvivo.expense.util.ConnectivityHelper;
import com.syvivo.expense.util.DateHelper;
import com.syvivo.expense.util.DateStorageHelper;
import com.syvivo.expense.util.IOUtils;
import com.syvivo.expense.util.LogHelper;
import com.syvivo.expense.util.NotifierHelper;
import com.syvivo.expense.util.db.DBHelper;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Holds no state of its own; every member is static and all working data lives in the locals of
 * perform.
 */
public class TwoWaySyncer {
	
	private static final String TAG = "SyviVo Expense: " + TwoWaySyncer.class.getSimpleName(); 
	
	/**
	 * Prefix for the numbered query parameters built by getIdsParamsString, giving for example
	 * ExpenseID.1=a&ExpenseID.2=b.
	 */
	private static final String EXPENSE_ID = "ExpenseID.";
	/**
	 * Largest number of IDs sent in one details request; splitToChunks pads the last chunk up to
	 * this size with nulls.
	 */
	private static final int IDS_CHUNK_SIZE = 50;
	
	/**
	 * Matched as substrings of the response content type in downloadImage; jpeg and jpg are
	 * accepted, and PNG is recognised only to be rejected.
	 */
	private static final String IMG_TYPE_JPEG = "image/jpeg";
	private static final String IMG_TYPE_JPG  = "image/jpg";
	private static final String IMG_TYPE_PNG  = "image/png";
	
	/**
	 * Appended to the image URL and followed directly by the expense's server ID.
	 */
	private static final String PARAMS_ID_START = "?ID=";
	
	/**
	 * The start and finish notifications are sent only when more than this many dirty items
	 * remain, so 6 items triggers them and 5 does not.
	 */
	private static final int NOTIFICATION_THRESHOLD = 5;
	
	/**
	 * Returns true when the whole pass completes, and also when a GetExpenseSQLException aborts
	 * it. It returns false when there is nothing to download, when any list or details request
	 * fails, or when the DB cannot be opened. A failure to create, update or fetch the image for
	 * one item is logged and skipped and does not change the result.
	 */
	public static boolean perform(Context context, boolean startedFromSyncLoop){
		Log.d(TAG, "perform: entered");
		Settings settings = Settings.getInstance(context);
		boolean result = false;
		boolean periodicNotificationsEnabled = false;
		DBHelper dbHelper = new DBHelper(context);
		try{
			Log.d(TAG, "perform: going to open DB..");
			// The DB must be open before findExpense and the insert and update calls below; the
			// finally block cleans it up on every exit, including the early returns.
			dbHelper.establishDb(true);
			
			// PROCESS ITEMS
			long startTime = System.currentTimeMillis();
			ArrayList<DirtyExpense> dirtiedList;
			try{
				// Any failure here ends the pass with false: no network, a non-200 status, or a
				// parse error.
				dirtiedList = getDirtiedList(settings, context, startedFromSyncLoop);
			}catch(Exception ex){
				Log.i(TAG, "perform: breaking..");
				return false;
			}
			if (dirtiedList == null || dirtiedList.isEmpty()){
				Log.i(TAG, "perform: dirtiedList is null or empty, so breaking..");
				return false;
			}
			
			// A value of -1 means no item is open in the editor. Otherwise, the dirty entry with
			// the same server ID is dropped, so the server version is not applied to that record
			// during this pass.
			long editorItemId = SyncLoopService.EDITOR_ITEM_ID.get();
			if (editorItemId != -1){
				Log.d(TAG, "perform: item with DB id " + editorItemId + " is open is the editor");
				try{
					Expense editorItem = dbHelper.getExpense(editorItemId);
					String serverId = editorItem.getExpenseIdOnServer();
					if (!TextUtils.isEmpty(serverId)){
						Log.d(TAG, "perform: editorItem server ID = '" + serverId + "'");
						boolean serverItemFoundInDirtyList = false;
						for(DirtyExpense dirtyItem : dirtiedList){
							if (serverId.equals(dirtyItem.getServerId())){
								serverItemFoundInDirtyList = true;
								// The loop breaks right after the removal, so the for-each
								// iterator is never advanced over the modified list; only the
								// first match is removed.
								dirtiedList.remove(dirtyItem);
								break;
							}
						}
						if (serverItemFoundInDirtyList){
							Log.i(TAG, "perform: dirtyItem corresponding to editorItem has been removed from dirtiedList");
						}else{
							Log.d(TAG, "perform: editorItem not found in dirtiedList");
						}
					}
					else{
						Log.d(TAG, "perform: editorItem server ID is empty");
					}
				}catch(DBHelper.RecordNotFoundException e){
					// editor item is not in DB, continue the standard flow
				}
			}
			
			ArrayList<String> expenseIDsToBeRetrieved = new ArrayList<String>();
			ArrayList<Expense> expensesToBeIgnored = new ArrayList<Expense>();
			// Taken after the editor item has been removed, so the threshold and the loop below
			// see the reduced list.
			int dirtiedListSize = dirtiedList.size();
			Log.d(TAG, "perform: dirtiedListSize (SUMMARY OF RECENT EDITS) = " + dirtiedListSize);
			if (dirtiedListSize > NOTIFICATION_THRESHOLD){
				// The finishing notification in finally uses the same id 4097.
				// periodicNotificationsEnabled makes sure it is sent only when this starting one
				// was.
				NotifierHelper.sendNotification(
						context, 
						4097, 
						null, 
						context.getString(R.string.app_name), context.getString(R.string.downloading_expenses_notification_msg), 
						1,
						false,
						false,
						null);
				periodicNotificationsEnabled = true;
			}
			ArrayList<String> expenseIDsToBeIgnored = new ArrayList<String>(); // for logging only
			
			for(int i = 0; i < dirtiedListSize; i++){
				DirtyExpense dirtyExpense = dirtiedList.get(i);
				String dirtyExpenseId = dirtyExpense.getServerId();
				
				// now trying to find a matching expense on the device
				Expense matchingDeviceExpense = findExpense(dbHelper, dirtyExpenseId);
				Log.d(TAG, "perform: processing matchingDeviceExpense, " + LogHelper.getExpenseInfo(matchingDeviceExpense));
				
				// if no matching expense on the device, schedule downloading and continue
				if (matchingDeviceExpense == null){
					Log.d(TAG, dirtyExpenseId + " has to be downloaded (no matching on device)");
					expenseIDsToBeRetrieved.add(dirtyExpenseId);
				}
				else{
					// Converts seconds-ago to epoch milliseconds. For example, with startTime
					// 1,000,000,000 and secondsAgo 30, the edit time is 999,970,000; a local
					// updatedAt of 999,960,000 is older, so the item is downloaded, while an equal
					// or later value keeps the device copy, so ties go to the device.
					long dirtyExpenseLastEditTime = startTime - 1000L * dirtyExpense.getSecondsAgo();
					Log.d(TAG, "perform: dirtyExpenseLastEditTime = " + dirtyExpenseLastEditTime);
					
					// if server has more recent edits, schedule downloading and continue
					if (matchingDeviceExpense.getUpdatedAt() < dirtyExpenseLastEditTime){
						expenseIDsToBeRetrieved.add(dirtyExpenseId);
						Log.d(TAG, dirtyExpenseId + " has to be downloaded (server has more recent edits)");
					}
					else{
						// ignoring changes on server since device has more recent edits
						expensesToBeIgnored.add(matchingDeviceExpense);
						Log.d(TAG, dirtyExpenseId + " has to be ignored (device has more recent edits)");
						expenseIDsToBeIgnored.add(dirtyExpenseId);
					}
				}
			} // for(int i = 0; i < dirtiedListSize; i++)
			
			Log.d(TAG, "perform: expenseIDsToBeRetrieved.size() = " + expenseIDsToBeRetrieved.size());
			Log.d(TAG, "perform: expensesToBeIgnored.size() = " + expensesToBeIgnored.size());
			Log.d(TAG, "perform: server IDs to download = " + expenseIDsToBeRetrieved);
			Log.d(TAG, "perform: server IDs to ignore = " + expenseIDsToBeIgnored);
					
			int ignoredListSize = expensesToBeIgnored.size();
			// Device winners are handled before any download. Their details are requested chunk by
			// chunk, then each one is pushed by updateOnServer, which catches errors per expense.
			// A failed details request ends the pass with false.
			if (ignoredListSize != 0){
				try{
					// getting full list of expenses from server for the list of items we are going to ignore...
					String[] idsForExpensesToIgnore = new String[ignoredListSize];
					for(int i = 0; i < ignoredListSize; i++){
						idsForExpensesToIgnore[i] = expensesToBeIgnored.get(i).getExpenseIdOnServer();
					}
					// For example, 120 IDs give three chunks, and the last holds 20 IDs plus 30
					// null slots, which removeNulls strips before the request is built.
					String[][] chunks = splitToChunks(idsForExpensesToIgnore);
					for(int i = 0; i < chunks.length; i++){
						getExpenseDetails(removeNulls(chunks[i]), settings, context, startedFromSyncLoop);
					}
					// now storing device expenses..
					updateOnServer(expensesToBeIgnored, context, dbHelper, startedFromSyncLoop);
				}catch(Exception e){
					Log.i(TAG, "perform: breaking..");
					return false;
				}
			}
			
			int retrieveListSize = expenseIDsToBeRetrieved.size();
			
			// A pass that only pushed device winners still ends here with false.
			if (retrieveListSize == 0){
				Log.i(TAG, "perform: expenseIDsToBeRetrieved is empty, so breaking..");
				return false;
			}
			
			ArrayList<ExpenseDetailsItem> expenseDetailsItems = new ArrayList<ExpenseDetailsItem>(retrieveListSize);
			try{
				String[] retrieveIds = new String[retrieveListSize];
				for(int i = 0; i < retrieveListSize; i++){
					retrieveIds[i] = expenseIDsToBeRetrieved.get(i);
				}
				// Each chunk's response is parsed right away and its items are appended. Throwable
				// is caught, so parser errors also end the pass with false.
				String[][] chunks = splitToChunks(retrieveIds);
				for(int i = 0, chunksLength = chunks.length; i < chunksLength; i++){
					ArrayList<ExpenseDetailsItem> tempItems = 
						ExpenseDetailsParser.parse(
								getExpenseDetails(
										removeNulls(chunks[i]),
										settings, context, startedFromSyncLoop));
					if (tempItems != null && !tempItems.isEmpty()){
						for (int j = 0, size = tempItems.size(); j < size; j++){
							expenseDetailsItems.add(tempItems.get(j));
						}
					}
				}
			}catch(Throwable t){
				Log.e(TAG, "perform: breaking..", t);
				return false;
			}
			
			// The server can return no items for the requested IDs; in that case nothing is
			// written and the pass reports false.
			if (expenseDetailsItems == null || expenseDetailsItems.isEmpty()){
				Log.i(TAG, "perform: expenseDetailsItems is null or empty, so breaking..");
				return false;
			}
						
			// PROCESSING expenseDetails AND MODEL
			int expenseDetailsItemsSize = expenseDetailsItems.size();
			ArrayList<DownloadImageParams> downloadImageParams = new ArrayList<DownloadImageParams>();
			
			for(int i = 0; i < expenseDetailsItemsSize; i++){
				ExpenseDetailsItem expenseDetailsItem = expenseDetailsItems.get(i);
				String id = expenseDetailsItem.getServerId();
				
				// now trying to find a matching expense on the device
				Expense matchingDeviceExpense = findExpense(dbHelper, id);
				
				// CREATING NEW EXPENSE
				if (matchingDeviceExpense == null){
					Log.d(TAG, "perform: going to create new expense..");
					Expense newExpense = null;
					try{
						newExpense = createExpense(expenseDetailsItem, settings);
						if (newExpense != null){
							Log.d(TAG, "perform: new expense created, going to save it to DB..");
							long instertedRecordId;
							// createExpense has just stamped syncedWithServerAt with the current
							// time, and that value is handed to insertExpense as a Date. A return
							// of -1 is treated as a failed insert.
							Date injectedDate = new Date(newExpense.getSyncedWithServerAt());
							instertedRecordId = dbHelper.insertExpense(newExpense, injectedDate);
							if (instertedRecordId == -1L){
								throw new Exception("Failed to insert expense in DB");
							}
							else
								Log.d(TAG, "perform: new expense saved to DB");
						}
						else{
							throw new Exception("Created expense can not be null");
						}
					}catch(Exception e){
						Log.e(TAG, "perform: failed to create new expense for " + 
								expenseDetailsItem + 
								", going to break processing current expenseDetailsItem and take the next one (if present)..", e);
						// Skips the image scheduling below, so a failed insert never gets an image
						// download.
						continue;
					}
					// if there is image for this expense then we schedule the downloading..
					if (expenseDetailsItem.isHasImage() && newExpense != null){
						// isNewExpense true makes downloadImage also mark the image as already
						// uploaded to the server.
						downloadImageParams.add(new DownloadImageParams(newExpense, true));
					}
				} // if (matchingDeviceExpense == null){
				
				// UPDATING EXISTING MATCHING EXPENSE
				else{
					long deviceId = matchingDeviceExpense.getId();
					Log.d(TAG, "perform: going to update expense (device id: " + deviceId + ")");
					try{
						// real update code
						Date injectedDate = null;
						
						// if expense is waiting for results of OCR then only a limited set of fields is updated:
						// - amount
						// - vendor
						// - date
						if (matchingDeviceExpense.isAwaitingOCRResults()){
							// On this path injectedDate stays null and the full merge in
							// updateExpense is not applied. syncedWithServerAt is set to one
							// millisecond before now.
							Log.d(TAG, "perform: awaiting OCR results (RR status: " + 
									matchingDeviceExpense.getReceiptReaderStatus() +")");
							matchingDeviceExpense.setAmount(expenseDetailsItem.getAmount());
							matchingDeviceExpense.setMerchant(expenseDetailsItem.getVendor());
							matchingDeviceExpense.setDate(expenseDetailsItem.getDate());
							
							matchingDeviceExpense.setReadButNotConfirmed(true);
							matchingDeviceExpense.setReceiptReaderStatus(1);
							matchingDeviceExpense.setSyncedWithServer(true);
							matchingDeviceExpense.setSyncedWithServerAt(System.currentTimeMillis() - 1);
						} // if (matchingDeviceExpense.isAwaitingOCRResults()){
						              						
						else{ // we are not awaiting for OCR results
							Log.d(TAG, "perform: we are not awaiting for OCR results");
							// updateExpense stamps syncedWithServerAt and updatedAt with the same
							// current time, and that stamp is passed on to the DB update.
							updateExpense(matchingDeviceExpense, expenseDetailsItem);
							injectedDate = new Date(matchingDeviceExpense.getSyncedWithServerAt());
						}
						
						Log.d(TAG, "perform: going to update DB for updated expense..");
						// A return of -1 is treated as failure: the item is logged and skipped,
						// and no image is scheduled for it.
						if (dbHelper.updateExpense(matchingDeviceExpense, injectedDate) == -1)
							throw new Exception("Failed to update DB");
						else
							Log.d(TAG, "perform: DB updated");
					}catch(Exception e){
						Log.e(TAG, "perform: failed to update expense (device id: " + deviceId + ") with " + 
								expenseDetailsItem + 
								", going to break processing current expenseDetailsItem and take the next one (if present)..", e);
						continue;
					}
					
					// if there is image for this expense then we schedule the downloading..
					if (expenseDetailsItem.isHasImage() && !matchingDeviceExpense.isImagePresent()){
						downloadImageParams.add(new DownloadImageParams(matchingDeviceExpense, false));
					}
				}
			} // for(int i=0; i<expenseDetailsItemsSize; i++){
			
			// FINALLY DOWNLOADING AND SAVING THE IMAGES (IF APPLICABLE)
			int downloadImageParamsSize = downloadImageParams.size();
			// Images are fetched only after every DB write above. Each failure is logged, and the
			// next image is still tried.
			for(int i=0; i<downloadImageParamsSize; i++){
				DownloadImageParams downloadImageParamsItem = downloadImageParams.get(i);
				
				try{
					downloadImage(downloadImageParamsItem, settings, context, dbHelper, startedFromSyncLoop);
				}catch(Exception e){
					Expense problemExpense = downloadImageParamsItem.getExpense();
					Log.e(TAG, 
							"perform: failed to download image for expense (deviceId: " + problemExpense.getId() + 
							", RR id: " + problemExpense.getExpenseIdOnServer() + 
							"), going to try the next one (if present)..", 
							e); 
				}
			} // for(int i=0; i<downloadImageParamsSize; i++) - downloading images
			
			Log.d(TAG, "perform: passed");
			result = true;
			
		}catch(DBHelper.GetExpenseSQLException e){
			// Raised by findExpense; this is the one error path that still returns true.
			Log.e(TAG, "perform: breaking..", e);
			result = true; // consider result as passed for this particular case
		}catch(DBHelper.EstablishDBException e){
			// The DB could not be opened, so result stays false.
			Log.e(TAG, "perform: breaking..", e);
		}
		finally{
			// Runs on every return inside the try, including the early false returns, so the DB is
			// always cleaned up and a started notification always gets its finish message.
			dbHelper.cleanup();
			if (periodicNotificationsEnabled){
				NotifierHelper.sendNotification(
						context, 
						4097, 
						null, 
						context.getString(R.string.app_name), context.getString(R.string.downloading_expenses_finished_notification_msg), 
						1,
						false,
						false,
						null);
			}
		}
		return result;
	}
	
	
	/**
	 * It will remove all the items marked as "null" and return cleaned array 
	 */
	private static String[] removeNulls(String[] srcArray){
		String[] destStringArray;
		ArrayList<String> resultsVector;
		int size = srcArray.length;
		resultsVector = new ArrayList<String>(size);
		for(int i=0; i<size; i++){
			if (srcArray[i] != null)
				resultsVector.add(srcArray[i]);
		}
		destStringArray = new String[resultsVector.size()];
		resultsVector.toArray(destStringArray);
		return destStringArray;
	}
	
	
	/**
	 * Will split ids to chunks of {@link #IDS_CHUNK_SIZE} size,
	 * will include all "empty" ids, like null, "", " ", etc
	 * @param ids as array of {@link String}
	 * @return chunks as 2-dimensional array of {@link String}
	 */
	private static String[][] splitToChunks(String[] ids){
		int idsQty = ids.length;
		String[][] chunks;
		int chunksQty;
		if (idsQty <= IDS_CHUNK_SIZE){
			chunksQty = 1;
		}
		else{
			chunksQty = idsQty / IDS_CHUNK_SIZE;
			if (chunksQty * IDS_CHUNK_SIZE < idsQty)
				chunksQty++;
		}
		chunks = new String[chunksQty][IDS_CHUNK_SIZE];
		for(int i = 0; i < chunksQty; i++){
			for (int j = 0; j < IDS_CHUNK_SIZE; j++){
				int index = i * IDS_CHUNK_SIZE + j;
				if (index >= idsQty){
					break;
				}
				chunks[i][j] = ids[index];
			}
		}
		return chunks;
	}

	/**
	 * Pushes each device-winning expense with OneWayServerSync. When the push returns true, the
	 * local row is saved again and its children are repointed to the parent's server ID. An
	 * exception on one expense is logged, and the loop moves on to the next.
	 */
	private static void updateOnServer(ArrayList<Expense> expensesToBeIgnored, 
			Context context, 
			DBHelper dbHelper, boolean startedFromSyncLoop){
		Log.d(TAG, "updateOnServer: entered");
		for(int i = 0, size=expensesToBeIgnored.size(); i < size; i++){
			Expense expense = expensesToBeIgnored.get(i);
			try {
				if (OneWayServerSync.syncExpenseWithServer(context, expense, startedFromSyncLoop)){
					// expense should be updated in DB with new "updated at" datetime from server and new "sync with server status" possibly from server
					Date injectedDate = null;
					long serverDate = expense.getSyncedWithServerAt();
					// A Date is injected only when the push marked the expense as synced with a
					// non-zero timestamp; otherwise null is passed.
					if (expense.isSyncedWithServer() && serverDate != 0){
						injectedDate = new Date(serverDate);
					}
					// The parent update and all child rewrites run while holding the shared
					// DBHelper lock, so other code that locks the same object cannot interleave
					// with them.
					synchronized(DBHelper.getLock()){
						dbHelper.updateExpense(expense, injectedDate);
						// Children are matched by either the parent's local ID or its server ID,
						// and column 0 of each row is read as the child's local ID.
						Cursor tmpCursor = dbHelper.getAllExpensesByParentIdOrParentIdOnServer(
								context,
								expense.getId(),
								expense.getExpenseIdOnServer());
						// An empty cursor is closed in the else branch, and a non-empty one in the
						// finally. Inside the loop, the first child that fails stops the
						// processing of all remaining children.
						if (tmpCursor.moveToFirst()){
							try{
								do{
									boolean hasNext;
									try{
										long childId = tmpCursor.getLong(0);
										Expense child = dbHelper.getExpense(childId);
										child.setParentIdOnServer(expense.getExpenseIdOnServer());
										dbHelper.updateExpense(child, null);
										hasNext = tmpCursor.moveToNext();
									}
									catch(Exception e){
										Log.e(TAG, "onCreate: failed to retrieve a saved child expense", e);
										break;
									}
									if (!hasNext){
										break;
									}
								}while(true); // while there are still children records do processing
							}
							finally{
								DBHelper.safelyCloseCursor(tmpCursor);
							}
						}
						else{
							DBHelper.safelyCloseCursor(tmpCursor);
						}
					} // synchronized(DBHelper.getLock())
				} // if (OneWayServerSync.syncExpenseWithServer...
			}catch (Exception ex) {
				Log.e(TAG, "failed to updateOnServer for " + expense, ex);
			}
		} // for(...
	}

	/**
	 * Numbering starts at 1 and the IDs are appended as given; for example, [a, b] becomes
	 * ExpenseID.1=a&ExpenseID.2=b, and an empty array becomes an empty string.
	 */
	private static String getIdsParamsString(String[] expenseIDsToBeRetrieved) {
		StringBuilder params = new StringBuilder();
		int len = expenseIDsToBeRetrieved.length;
		int indexOfLastItem = len-1;
		for(int i = 0; i < len; i++){
			params.append(EXPENSE_ID).append(i+1).append('=').append(expenseIDsToBeRetrieved[i]);
			if (i != indexOfLastItem){
				params.append('&');
			}
		}
		return params.toString();
	}

	
	// SERVER REQUESTING
	// -----------------
		
	private static ArrayList<DirtyExpense> getDirtiedList(
			Settings settings, 
			Context context, boolean startedFromSyncLoop) throws Exception{
		Log.d(TAG, "getDirtiedList: entered");
		HttpClient httpclient = null;
		try{
			HttpGet httpRequest = new HttpGet(URLProvider.getGetDirtiedListURL(settings) + 
					"?UniqueID=" + URLEncoder.encode(settings.getDeviceId(), "UTF-8") +
					"&IncludeEmployees=" + (settings.isManager() ? "1" : "0"));
			String authorizationProperty = HttpAuthenticator.getBasicAuthenticationProperty(settings.getLogin(), settings.getPassword());
			httpRequest.setHeader("Authorization", authorizationProperty);
			httpclient = new DefaultHttpClient();
			// Connectivity is checked after the request is built but before anything is sent;
			// without a network, the call fails without a request.
			if (!isInternetAvailable(context)){
				throw new Exception(context.getString(R.string.restore_from_server_task_internet_err_msg));
			}
			HttpResponse response = null;
			try{
				response = httpclient.execute(httpRequest);
			}catch(Exception e){
				Log.e(TAG, "getDirtiedList: got error trying to execute request", e);
				throw e;
			}
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200){
				Log.i(TAG, "getDirtiedList: got unexpected status code: " + statusCode);
				// The flag is set only for 401 and only in sync-loop runs, and the exception is
				// thrown in either case.
				if (startedFromSyncLoop && statusCode == 401){
					SyncLoopService.unauthorized401Caught = true;
				}
				throw new Exception(context.getString(R.string.restore_from_server_task_unexpected_status_code_err_msg, statusCode));
			}
			String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d(TAG, "getDirtiedList: response received:\n" + responseText);
			ArrayList<DirtyExpense> list = DirtyExpenseParser.parse(responseText);
			Log.d(TAG, "getDirtiedList: passed Ok");
			return list;
		}catch(Exception e){
			Log.d(TAG, "getDirtiedList: got error: " + e);
			throw e;
		}finally{
			IOUtils.safelyCloseHttpClient(httpclient);
		}
	}
	
	/**
	 * Returns the raw UTF-8 body for the caller to parse. With two IDs and a non-manager, the
	 * query is ?APIVersion=2&UniqueID=...&IncludeEmployees=0&ExpenseID.1=a&ExpenseID.2=b. The
	 * joining ampersand is added only when params is non-empty.
	 */
	private static String getExpenseDetails(
			String[] arrayOfIDs, 
			Settings settings, 
			Context context, boolean startedFromSyncLoop) throws Exception{
		Log.d(TAG, "getExpenseDetails: entered");
		HttpClient httpclient = null;
		try{
			String params = getIdsParamsString(arrayOfIDs);
			HttpGet httpRequest = new HttpGet(URLProvider.getGetExpenseDetailsURL(settings) + 
					"?" + "APIVersion" + '=' + "2" +
					"&UniqueID=" + URLEncoder.encode(settings.getDeviceId(), "UTF-8") + 
					"&IncludeEmployees=" + (settings.isManager() ? "1" : "0") +
					((params.length() == 0) ? "" : "&") + params);
			String authorizationProperty = HttpAuthenticator.getBasicAuthenticationProperty(settings.getLogin(), settings.getPassword());
			httpRequest.setHeader("Authorization", authorizationProperty);
			httpclient = new DefaultHttpClient();
			if (!isInternetAvailable(context)){
				throw new Exception(context.getString(R.string.restore_from_server_task_internet_err_msg));
			}
			HttpResponse response = null;
			try{
				response = httpclient.execute(httpRequest);
			}catch(Exception e){
				Log.e(TAG, "getExpenseDetails: got error trying to execute request", e);
				throw e;
			}
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200){
				Log.i(TAG, "getExpenseDetails: got unexpected status code: " + statusCode);
				if (startedFromSyncLoop && statusCode == 401){
					SyncLoopService.unauthorized401Caught = true;
				}
				throw new Exception(context.getString(R.string.restore_from_server_task_unexpected_status_code_err_msg, statusCode));
			}
			String responseText = EntityUtils.toString(response.getEntity(), "UTF-8");
			Log.d(TAG, "getExpenseDetails: response received:\n" + responseText);
			return responseText;
		}catch(Exception e){
			Log.d(TAG, "getExpenseDetails: got error: " + e);
			throw e;
		}finally{
			IOUtils.safelyCloseHttpClient(httpclient);
		}
	}
	
	/**
	 * Turns RecordNotFoundException into a null result. It logs GetExpenseSQLException and
	 * rethrows it, so perform can stop the whole pass.
	 */
	private static Expense findExpense(DBHelper dbHelper, String serverSideExpenseID) 
			throws DBHelper.GetExpenseSQLException{
		Expense expense = null;
		try{
			expense = dbHelper.getExpenseByServerId(serverSideExpenseID);
		}catch(DBHelper.RecordNotFoundException rnfe){
			// do nothing, let "expense" variable remain null
		}catch(DBHelper.GetExpenseSQLException se){
			Log.e(TAG, "findExpense: got error", se);
			throw se;
		}
		return expense;
	}
	
	/**
	 * The expense's existing local type chooses which field group is merged, and the type itself
	 * is never changed here. If the time-tracking start or end time is not numeric, Long.parseLong
	 * throws, and perform skips that item.
	 */
	private static void updateExpense(Expense expenseToUpdate, ExpenseDetailsItem item) throws Exception{
		expenseToUpdate.setCreditCardTransaction(item.isCreditCardTransaction());
		expenseToUpdate.setUnreviewedCreditCardTransaction(!item.isCreditCardTransactionReviewed()); // NOTE: items are inverted
		expenseToUpdate.setBusinessWorkflowState(item.getBusinessWorkflowState());
		expenseToUpdate.setMerchant(item.getVendor());
		expenseToUpdate.setAmount(item.getAmount());
		expenseToUpdate.setCustomField1Value(item.getField1());
		expenseToUpdate.setCustomField2Value(item.getField2());
		expenseToUpdate.setCustomField3Value(item.getField3());
		expenseToUpdate.setCustomField4Value(item.getField4());
		expenseToUpdate.setCustomField5Value(item.getField5());
		expenseToUpdate.setCustomField6Value(item.getField6());
		expenseToUpdate.setCustomField7Value(item.getField7());
		expenseToUpdate.setDescription(item.getDescription());
		expenseToUpdate.setFiledby(item.getFiledBy());
		// for time tracking item we should update startTime, and finishTime as date
		
		if (expenseToUpdate.isTimeTrackingExpense()){
			long startedAt = Long.parseLong(item.getStartTime());
			expenseToUpdate.setDate(DateStorageHelper.utcDatetimeToLocalStr(startedAt));
			expenseToUpdate.setStartedAt(startedAt);
			long finishedAt = Long.parseLong(item.getEndTime());
			expenseToUpdate.setFinishedAt(finishedAt);
			
			expenseToUpdate.setTimeRate(item.getTimeExpenseRate());
			expenseToUpdate.setTimeMeasure(item.getTimeExpenseMeasureUnit());
			expenseToUpdate.setTimeTotal(
					TimeMeasure.millisecondsToTimeMeasure(expenseToUpdate.getStartedAt(), 
						expenseToUpdate.getFinishedAt(), 
						expenseToUpdate.getTimeMeasure()));
		}
		else{
			expenseToUpdate.setDate(item.getDate());
			
			if (expenseToUpdate.isMileageExpense()){
				expenseToUpdate.setFromAddress(item.getStartAddress());
				expenseToUpdate.setToAddress(item.getEndAddress());
				expenseToUpdate.setMileageRate(item.getMileageRate());
				expenseToUpdate.setDistance(item.getDistance());
				expenseToUpdate.setStartOdometer(item.getStartOdometer());
				expenseToUpdate.setEndOdometer(item.getEndOdometer());
			}
			else if (expenseToUpdate.isNormalExpense()){
				expenseToUpdate.setTax1Percent(item.getTax1Percent());
				expenseToUpdate.setTax2Percent(item.getTax2Percent());
				expenseToUpdate.setTax1Amount(item.getTax1Amount());
				expenseToUpdate.setTax2Amount(item.getTax2Amount());
				// The parent server ID is overwritten only when the server sends a non-empty
				// value, so an existing link is never cleared here.
				if (item.getParentIdOnServer() != null && !item.getParentIdOnServer().equals(""))
					expenseToUpdate.setParentIdOnServer(item.getParentIdOnServer());
			}
		}
		expenseToUpdate.setSyncedWithServer(true);
		// Both stamps share one value, so the merged row counts as edited at its sync time when
		// the next pass compares it with the server edit time.
		long timeStamp = System.currentTimeMillis();
		expenseToUpdate.setSyncedWithServerAt(timeStamp);
		expenseToUpdate.setUpdatedAt(timeStamp);
	}
	
	/**
	 * Sets the type first, because the type checks below are asked of this same object. The server
	 * ID is stored so later passes find the row through findExpense. The receipt reader status is
	 * 1 for normal expenses and 0 for time and mileage ones.
	 */
	private static Expense createExpense(ExpenseDetailsItem item, Settings settings) throws Exception{
		Expense expense = new Expense();
		expense.setExpenseType(item.getExpenseType());
		
		expense.setCreditCardTransaction(item.isCreditCardTransaction());
		expense.setUnreviewedCreditCardTransaction(!item.isCreditCardTransactionReviewed()); // NOTE: items are inverted
		expense.setBusinessWorkflowState(item.getBusinessWorkflowState());
		expense.setMerchant(item.getVendor());
		expense.setAmount(item.getAmount());
		// home currency is set for mileage, time and expense items alike
		expense.setHomeCurrency(settings.getHomeCurrency());
		expense.setCustomField1Value(item.getField1());
		expense.setCustomField2Value(item.getField2());
		expense.setCustomField3Value(item.getField3());
		expense.setCustomField4Value(item.getField4());
		expense.setCustomField5Value(item.getField5());
		expense.setCustomField6Value(item.getField6());
		expense.setCustomField7Value(item.getField7());
		expense.setDescription(item.getDescription());
		expense.setFiledby(item.getFiledBy());
		if (expense.isTimeTrackingExpense()){
			long startedAt = Long.parseLong(item.getStartTime());
			expense.setDate(DateStorageHelper.utcDatetimeToLocalStr(startedAt));
			expense.setStartedAt(startedAt);
			long finishedAt = Long.parseLong(item.getEndTime());
			expense.setFinishedAt(finishedAt);

			expense.setTimeRate(item.getTimeExpenseRate());
			expense.setTimeMeasure(item.getTimeExpenseMeasureUnit());
			expense.setTimeTotal(
					TimeMeasure.millisecondsToTimeMeasure(
							expense.getStartedAt(), 
							expense.getFinishedAt(), 
							expense.getTimeMeasure()));			
		}
		else{
			expense.setDate(item.getDate());
			
			if (expense.isMileageExpense()){
				expense.setFromAddress(item.getStartAddress());
				expense.setToAddress(item.getEndAddress());
				expense.setMileageRate(item.getMileageRate());
				expense.setDistance(item.getDistance());
				expense.setStartOdometer(item.getStartOdometer());
				expense.setEndOdometer(item.getEndOdometer());
			}
			else if (expense.isNormalExpense()){
				expense.setTax1Percent(item.getTax1Percent());
				expense.setTax2Percent(item.getTax2Percent());
				expense.setTax1Amount(item.getTax1Amount());
				expense.setTax2Amount(item.getTax2Amount());
				// Has the same effect as the explicit null-or-empty test in updateExpense.
				if (!TextUtils.isEmpty(item.getParentIdOnServer()))
					expense.setParentIdOnServer(item.getParentIdOnServer());
			}
		}
		expense.setExpenseIdOnServer(item.getServerId());
		// receipt reader status depends on the expense type
		if (expense.isNormalExpense()){
			expense.setReceiptReaderStatus(1);
		}
		else{
			expense.setReceiptReaderStatus(0);
		}
		
		expense.setSyncedWithServer(true);
		long timeStamp = System.currentTimeMillis();
		expense.setSyncedWithServerAt(timeStamp);
		expense.setUpdatedAt(timeStamp);
		// Derived from the same creation timestamp used for the sync and update stamps.
		expense.setMillisSinceDayStart(DateHelper.getMillisSinceDayStart(timeStamp));
		return expense;
	}

	
	
	// IMAGES
	// ------
	
	private static void downloadImage(DownloadImageParams param, 
			Settings settings, 
			Context context, 
			DBHelper dbHelper, boolean startedFromSyncLoop) throws Exception{
		Log.d(TAG, "downloadImage: entered");
		Expense expense = param.getExpense();
		HttpClient httpclient = null;
		try{
			HttpGet httpRequest = new HttpGet(URLProvider.getGetExpenseImageURL(settings) + PARAMS_ID_START + expense.getExpenseIdOnServer());
			String authorizationProperty = HttpAuthenticator.getBasicAuthenticationProperty(settings.getLogin(), settings.getPassword());
			httpRequest.setHeader("Authorization", authorizationProperty);
			httpclient = new DefaultHttpClient();
			if (!isInternetAvailable(context)){
				throw new Exception(context.getString(R.string.restore_from_server_task_internet_err_msg));
			}
			HttpResponse response = null;
			try{
				response = httpclient.execute(httpRequest);
			}catch(Exception e){
				Log.e(TAG, "downloadImage: got error trying to execute request", e);
				throw e;
			}
			int statusCode = response.getStatusLine().getStatusCode();
			if (statusCode != 200){
				Log.i(TAG, "downloadImage: got unexpected status code: " + statusCode);
				if (startedFromSyncLoop && statusCode == 401){
					SyncLoopService.unauthorized401Caught = true;
				}
				throw new Exception(context.getString(R.string.restore_from_server_task_unexpected_status_code_err_msg, statusCode));
			}
			HttpEntity httpEntity = response.getEntity();
			if (httpEntity == null){
				Log.i(TAG, "downloadImage: got null instead of httpEntity");
				throw new Exception("got null instead of httpEntity");
			}
			
			String contentType = httpEntity.getContentType().getValue();
			String imageType = null;
			if (TextUtils.isEmpty(contentType)){
				throw new Exception("content-type is null or empty");				
			}
			// Substring matching lets a content type with extra parameters, such as a charset
			// suffix, still match.
			if (contentType.indexOf(IMG_TYPE_JPEG) >= 0){
				imageType = IMG_TYPE_JPEG;
			}
			else if (contentType.indexOf(IMG_TYPE_JPG) >= 0){
				imageType = IMG_TYPE_JPG;
			}
			else if (contentType.indexOf(IMG_TYPE_PNG) >= 0){
				imageType = IMG_TYPE_PNG;
			}
			else{
				throw new Exception("unsupported content-type");
			}
			if (imageType.equals(IMG_TYPE_PNG)){
				throw new Exception("PNG images are not supported for now");
			}
			
			// NB: images are downloaded to SDCard only
			if (!IOUtils.isSDCardWritable()){
				throw new Exception("SDCard either is not present or is not in a writable state.");
			}
			if (!IOUtils.isAppImagesDirPresent()){
				IOUtils.createAppImagesDir();
			}
			File imageFile = null;
			String tmpImageFilePath = null;
			try {
				imageFile = IOUtils.generateNewTmpImageFile();
				IOUtils.saveFile(imageFile, httpEntity.getContent());
				tmpImageFilePath = imageFile.getPath();
				File dest;
				// Reuses the stored path, so the expense row needs no DB update; any file already
				// there is deleted before the rename.
				if (expense.isImagePresent()){
					dest = new File(expense.getImagePath());
					// overwriting existing  image (if any)
					if (dest.exists()){
						dest.delete();
					}
					imageFile.renameTo(dest);
				}
				else{
					dest = IOUtils.generateNewImageFile();
					imageFile.renameTo(dest);
					expense.setImagePath(dest.getPath());
					// Only images for expenses created in this pass are flagged as already on the
					// server.
					if (param.isNewExpense()){
						expense.setImageUploadedToServer(true);
					}
					Date injectedDate = null;
					long serverDate = expense.getSyncedWithServerAt();
					if (expense.isSyncedWithServer() && serverDate != 0){
						injectedDate = new Date(serverDate);
					}
					dbHelper.updateExpense(expense, injectedDate);
				}
			}
			finally{
				// removing the temporary file if it is still there
				if (tmpImageFilePath != null){
					try{
						if (imageFile != null){
							if (imageFile.exists())
								imageFile.delete();
						}
					}catch(Throwable t){
						// ignored
					}
				}
			}
			Log.d(TAG, "downloadImage: passed Ok");
		}catch(Exception e){
			Log.e(TAG, "downloadImage: got error", e);
			throw e;
		}finally{
			IOUtils.safelyCloseHttpClient(httpclient);
		}
	}
	
	// HELPER METHODS
	// --------------
		
	private static boolean isInternetAvailable(Context context){
		return ConnectivityHelper.isAnyNetworkConnected(context);
	}

	
}
