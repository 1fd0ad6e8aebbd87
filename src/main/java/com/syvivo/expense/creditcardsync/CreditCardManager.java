package com.syvivo.expense.creditcardsync;

import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.util.StringHelper;

/**
 * Process-wide singleton holding one CreditCard for each entry of CARD_TYPES. All cards are loaded
 * from, and flushed to, Settings as a single encrypted, Base64-encoded string.
 */
public class CreditCardManager {
	
	private static final String TAG = "Acme Ledger: CreditCardManager";

	private static final String EMPTY = "";

	public static final String CARD_TYPE_AMERICAN_EXPRESS = "American Express";
	
	// storage IDs are matched with card types by index
	public static final String CARD_STORAGE_ID_AMERICAN_EXPRESS = "1";
	/**
	 * Both arrays must have the same length and order, because the constructor pairs them by
	 * index. Storage ids must be distinct, since loading finds each card's block by its header.
	 */
	public static final String[] CARD_STORAGE_IDS = { CARD_STORAGE_ID_AMERICAN_EXPRESS };
	public static final String[] CARD_TYPES = { CARD_TYPE_AMERICAN_EXPRESS };
	
	
	private static CreditCardManager instance;
	private Settings settings;
	private CreditCard[] cards;

	
	
	

	private CreditCardManager(Settings settings) {
		
		log("constructor: going to init cards array..");
		
		this.settings = settings;
		
		int cardsQty = CARD_TYPES.length;
		
		cards = new CreditCard[cardsQty];
		
		for (int i = 0; i < cardsQty; i++) {
			cards[i] = new CreditCard(CARD_TYPES[i], CARD_STORAGE_IDS[i]);
		}

		// load card data
		
		log("constructor: going to load cards data..");
		
		// Load failures are logged and swallowed, so the manager still holds cards with blank
		// fields and default save flags.
		try {
			loadCardsData();
			
			log("constructor: cards data loaded OK");
			
		} catch (Throwable err) {
			
			log("constructor: failed to load cards data: " + err);
			
			// just log, do not do anything special..
		}
	}
	
	/**
	 * This retrieves singleton instance for credit card manager.
	 * In case of failure loading settings, it returns a card manager with default cards configurations.
	 */
	public static synchronized CreditCardManager getInstance(Settings settings) {
		
		// The settings argument is used only on the first call. Later calls return the instance
		// built with the first settings.
		if (instance == null) {
			instance = new CreditCardManager(settings);
		}
		
		return(instance);
	}
	
	public int getCardsSize() {
		return(cards.length);
	}
	
	public CreditCard getCardByIndex(int index) {
		
		return(cards[index]);
	}
	
	/**
	 * Returns null when no card has exactly this type name.
	 */
	public CreditCard getCardByTypeName(String typeName) {
		
		int cardsQty = cards.length;
		
		for (int i = 0; i < cardsQty; i++) {
			
			CreditCard card = cards[i];
			
			if (card.getType().equals(typeName)) {
				return(card);
			}
		}
		
		return(null);
	}
	
	/**
	 * This flushes credit card settings data to common settings.
	 */
	public void flushToSettings() throws PersistCardsDataException {

		log("flushToSettings: entered");
		
		try {
		
			StringBuffer cardsData = new StringBuffer();
			
			int cardsQty = cards.length;
			
			for (int i = 0; i < cardsQty; i++) {
				
				CreditCard card = cards[i];
				// Each block begins with its own "\nid=" header, which lets loadCardsData split
				// the concatenated string again.
				cardsData.append(card.toStorageData()); // see CreditCard.toStorageData() for the format
			}

			setToSettigns(cardsData.toString());

		} catch (Throwable err) {
			
			log("flushToSettings: got error:", err);
			// Any failure, including encryption setup, is wrapped. If encryption throws,
			// setCardsData is never reached and the stored data stays as it was.
			throw(new PersistCardsDataException(err));
		}
		
		log("flushToSettings: passed");
	}

	private String readFromSettings() throws EncryptorDecryptorInitException, EncryptorDecryptor.DecryptException {
		
		log("readFromSettings: entered");
	
		String cardsData = settings.getCardsData();
		
		if (TextUtils.isEmpty(cardsData)) {

			// OK, there are no user configured credit card data
			
			log("readFromSettings: passed (settings data is blank)");
			
			return(EMPTY);
		}

		// Reverses the final step of setToSettigns. Decoding must mirror encodeBase64AsISO_8859_1.
		String s = StringHelper.decodeBase64AsISO_8859_1(cardsData);
	
		// * now we're getting to decrypt it
		
		try {
			
			EncryptorDecryptor encryptorDecryptor = EncryptorDecryptor.getInstance(settings);
			String decrypted = encryptorDecryptor.decrypt(s);
			log("readFromSettings: passed");
			return(decrypted);

		} finally {
			EncryptorDecryptor.cleanupInstance(); // just good practice not to have sensitive data lying over at the memory..
		}
	}
	
	private void setToSettigns(String cardsData) throws EncryptorDecryptorInitException, EncryptorDecryptor.EncryptException {

		log("setToSettigns: entered");
		
		try {
			
			EncryptorDecryptor encryptorDecryptor = EncryptorDecryptor.getInstance(settings);
			String base64Data = encryptorDecryptor.encrypt(cardsData); // may throw EncryptorDecryptorInitException, EncryptException

			// Order matters: encrypt first, then Base64-encode. readFromSettings undoes these
			// steps in reverse.
			settings.setCardsData(StringHelper.encodeBase64AsISO_8859_1(base64Data));
			
		} finally {
			EncryptorDecryptor.cleanupInstance(); // just good practice not to have sensitive data lying over at the memory..
		}
		
		log("setToSettigns: passed");
	}

	private void loadCardsData() throws EncryptorDecryptorInitException, EncryptorDecryptor.DecryptException {
		
		log("loadCardsData: entered");
		
		String cardsData = readFromSettings(); // may throw EncryptorDecryptorInitException, DecryptException
		
		// data is a string in a format like:
		//
		// (Notes: \n is used as the line separator)
		// 
		// Example 1:
		//
		// id=1
		// n=1234567890
		// u=someuserabc
		// p=somepassxyz
		// sn=1
		// su=1
		// sp=1
		// 
		// Example 2:
		// 
		// id=1
		// n=0987654321
		// u=testuser
		// p=testpass
		// sn=0
		// su=0
		// sp=1
		
		// loop trough credit card array retrieving configuration for each card item

		int cardsQty = cards.length;
		
		for (int i = 0; i < cardsQty; i++) {
		
			CreditCard card = cards[i];
			String id = card.getStorageId();
			String header = CreditCard.getStorageDataHeader(id);

			// The header includes its trailing newline, so a card with id "1" does not match a
			// block for id "10".
			int headerPos = cardsData.indexOf(header);
			
			if (headerPos == -1) {
				
				// OK, do not have data for this credit card - just continue to next item
				continue;
			}
			
			// A block ends at the next header or at the end of the data. For example,
			// "\nid=1\nn=5\n\nid=2\n..." gives card 1 the block "\nid=1\nn=5\n".
			int nextHeaderPos = cardsData.indexOf(CreditCard.STORAGE_DATA_HEADER_START, headerPos + header.length());
			
			String data = nextHeaderPos != -1 ? cardsData.substring(headerPos, nextHeaderPos) : cardsData.substring(headerPos);
			
			card.updateWithStorageData(data);
		}
		
		log("loadCardsData: passed");
	}
	
	

	
	
	
	
	
    private static void log(String logStr) {
    	Log.d(TAG, logStr);
	}
    
	private static void log(String msg, Throwable err) {
		
		Log.e(TAG, msg, err);
	}
}
