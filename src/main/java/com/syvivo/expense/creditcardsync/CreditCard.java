/*
 * Holds one card's storage id, type, number, username, password and three save flags, and converts
 * them to and from a block of newline-separated key=value lines. The setters store each value and
 * also a non-persistent copy. processSaveAttributeStates later blanks the persisted fields whose
 * save flag is off, while the copies keep what was entered. toStorageData writes a block that
 * starts with getStorageDataHeader, and updateWithStorageData reads the same keys back by
 * searching for each newline-prefixed key. The getters and setters for the credentials and flags
 * are synchronized on the instance.
 */
package com.syvivo.expense.creditcardsync;

import android.text.TextUtils;

public class CreditCard {
	
	private String storageId = EMPTY;
	private String type = EMPTY;
	
	private String number = EMPTY;
	private String username = EMPTY;
	private String password = EMPTY;

	// helps keeping user inputed values for validation testing..
	// even in case the in user input states that number/username/password should not be saved,
	// one may still want to do quick validation tests without the need to use the getter that will return EMPTY
	// this is what these fields are for..
	private String nonPersistentNumber = EMPTY;
	private String nonPersistentUsername = EMPTY;
	private String nonPersistentPassword = EMPTY;

	/**
	 * Save flags start on, so a new card persists every field until a flag is cleared; they are
	 * written as 1 or 0 and read back by strToBoolean.
	 */
	private boolean saveNumber = true;
	private boolean saveUsername = true;
	private boolean savePassword = true;
	
	private static final String EMPTY = "";
	/**
	 * Two quote characters, which toString shows for an empty value so it stays distinct from a
	 * null one.
	 */
	private static final String EMPTY_ATTR = "\"\"";
	
	private static final String TRUE = "true";
	private static final String FALSE = "false";

	private static final String FILTERED = "*filtered*";

	private static final char DELIMITER = '=';
	private static final char NL = '\n';

    private static final String ONE = "1";

	
    // storage data keys, for private use only
	private static final String KEY_STORAGE_ID = "id";
    private static final String KEY_NUMBER = "n";
    private static final String KEY_USERNAME = "u";
    private static final String KEY_PASSWORD = "p";
    private static final String KEY_SAVE_NUMBER = "sn";
    private static final String KEY_SAVE_USERNAME = "su";
    private static final String KEY_SAVE_PASSWORD = "sp";
    		
    // storage data patterns
    // values are inserted in between: 1. delimiter, and 2. newline character
	static final String STORAGE_DATA_HEADER_START = "" + NL + KEY_STORAGE_ID + DELIMITER;
	/**
	 * Each start pattern begins with a newline, so a search for "\nn=" cannot match inside "\nsn="
	 * and "\nu=" cannot match inside "\nsu="; the header's trailing newline supplies the newline
	 * before the first key.
	 */
	private static final String STORAGE_DATA_NUMBER_START = "" + NL + KEY_NUMBER + DELIMITER;
	private static final String STORAGE_DATA_USERNAME_START = "" + NL + KEY_USERNAME + DELIMITER;
	private static final String STORAGE_DATA_PASSWORD_START = "" + NL + KEY_PASSWORD + DELIMITER;
	private static final String STORAGE_DATA_SAVE_NUMBER_START = "" + NL + KEY_SAVE_NUMBER + DELIMITER;
	private static final String STORAGE_DATA_SAVE_USERNAME_START = "" + NL + KEY_SAVE_USERNAME + DELIMITER;
	private static final String STORAGE_DATA_SAVE_PASSWORD_START = "" + NL + KEY_SAVE_PASSWORD + DELIMITER;

	/**
	 * updateWithStorageData searches for these keys in this order; the header is not listed, so
	 * the id line is never read back into a card.
	 */
	private static final String[] STORAGE_DATA_STARTS = {
		STORAGE_DATA_NUMBER_START,
		STORAGE_DATA_USERNAME_START,
		STORAGE_DATA_PASSWORD_START,
		STORAGE_DATA_SAVE_NUMBER_START,
		STORAGE_DATA_SAVE_USERNAME_START,
		STORAGE_DATA_SAVE_PASSWORD_START,
	};
	
	
	
	
	
	/**
	 * type may be empty but not null; storageId must be non-empty so that every card has a header
	 * to search for.
	 */
	public CreditCard(String type, String storageId) {
		
		if (type == null) {
			throw(new IllegalArgumentException("invalid type parameter (should not be null)"));
		}

		if (TextUtils.isEmpty(storageId)) {
			throw(new IllegalArgumentException("invalid storageId parameter (should not be null or empty)"));
		}

		this.type = type;
		this.storageId = storageId;
	}
	
	public String getType() {
		return(type);
	}
	
	public String getStorageId() {
		return(storageId);
	}
	
	/**
	 * A null number is stored as an empty string, and the value is mirrored into
	 * nonPersistentNumber so both match until processSaveAttributeStates clears the persisted one.
	 */
	public synchronized void setNumber(String number) {
		this.number = safe(number);
		this.nonPersistentNumber = this.number;
	}
	
	public synchronized String getNumber() {
		return(number);
	}
	
	public synchronized void setUsername(String username) {
		this.username = safe(username);
		this.nonPersistentUsername = this.username;
	}
	
	public synchronized String getUsername() {
		return(username);
	}
	
	public synchronized void setPassword(String password) {
		this.password = safe(password);
		this.nonPersistentPassword = this.password;
	}
	
	public synchronized String getPassword() {
		return(password);
	}
	
	public synchronized void setSaveNumber(boolean saveNumber) {
		this.saveNumber = saveNumber;
	}
	
	public synchronized boolean isSaveNumber() {
		return(saveNumber);
	}

	public synchronized void setSaveUsername(boolean saveUsername) {
		this.saveUsername = saveUsername;
	}
	
	public synchronized boolean isSaveUsername() {
		return(saveUsername);
	}

	public synchronized void setSavePassword(boolean savePassword) {
		this.savePassword = savePassword;
	}
	
	public synchronized boolean isSavePassword() {
		return(savePassword);
	}
	
	public synchronized String getNonPersistentNumber() {
		return(nonPersistentNumber);
	}
	
	public synchronized String getNonPersistentUsername() {
		return(nonPersistentUsername);
	}
	
	public synchronized String getNonPersistentPassword() {
		return(nonPersistentPassword);
	}
	
	/**
	 * Blanks each persisted credential whose save flag is off and leaves the non-persistent copies
	 * alone. For example, with saveNumber false and number "123", number becomes "" and
	 * toStorageData writes "n=" with no value, while getNonPersistentNumber still returns "123".
	 */
	public synchronized void processSaveAttributeStates() {
		number = saveNumber ? number : EMPTY;
		username = saveUsername ? username : EMPTY;
		password = savePassword ? password : EMPTY;
	}
	
	public synchronized boolean areAllSaveOptionsEnabled() {
		return(saveNumber && saveUsername && savePassword);
	}
	
	
	
	
    /**
     * Secret fields print as "*filtered*" in quotes, so this text never shows the number, username
     * or password; the flags print as true or false.
     */
    public String toString() {
    	
    	final String VALUE_SEPARATOR = ", ";
    	final int BUFSZ = 32;
    	
    	// intentionally do NOT use synchronized here..
    	return(new StringBuilder(BUFSZ)
		.append("CreditCard {")
		.append("type: ").append(getForToString(type, false)).append(VALUE_SEPARATOR)
		.append("storageId: ").append(getForToString(storageId, false)).append(VALUE_SEPARATOR)
		.append("number: ").append(getForToString(number, true)).append(VALUE_SEPARATOR)
		.append("username: ").append(getForToString(username, true)).append(VALUE_SEPARATOR)
		.append("password: ").append(getForToString(password, true)).append(VALUE_SEPARATOR)
		.append("saveNumber: ").append(booleanToStr(saveNumber)).append(VALUE_SEPARATOR)
		.append("saveUsername: ").append(booleanToStr(saveUsername)).append(VALUE_SEPARATOR)
		.append("savePassword: ").append(booleanToStr(savePassword))
		.append('}')
		.toString());
    }
    
	
	
	
	
	
	
	/**
	 * Every line, the last included, ends with '\n', because updateWithStorageData reads a value
	 * only up to the next newline.
	 */
	String toStorageData() {
		
		// serialize in a format like the following (lines are separated by \n, and the header line is preceded by \n):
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

		final int BUFSZ = 32;
		
		return(new StringBuilder(BUFSZ)
			.append(getStorageDataHeader(storageId))
			.append(KEY_NUMBER).append(DELIMITER).append(number).append(NL)
			.append(KEY_USERNAME).append(DELIMITER).append(username).append(NL)
			.append(KEY_PASSWORD).append(DELIMITER).append(password).append(NL)
			.append(KEY_SAVE_NUMBER).append(DELIMITER).append(booleanToInt(saveNumber)).append(NL)
			.append(KEY_SAVE_USERNAME).append(DELIMITER).append(booleanToInt(saveUsername)).append(NL)
			.append(KEY_SAVE_PASSWORD).append(DELIMITER).append(booleanToInt(savePassword)).append(NL)
		.toString());
	}

	// assumes data are UNIX format
	void updateWithStorageData(String data) { // package visibility is intended

		int i = 0;

		int ndx1 = -1;
		int ndx2 = -1;
		
		int k_len = 0;
		
		String k = null;
		String v = null;
				
		// For each known key, this takes the first occurrence of the key and reads up to the next
		// newline. A key that is missing, or that has no newline after it, is skipped and leaves
		// the current value in place. Example: in "\nid=1\nn=42\n", "\nn=" is found at index 5,
		// the value starts at 8 and ends at the newline at 10, which gives "42".
		for (; i < STORAGE_DATA_STARTS.length; i++) {
			
			k = STORAGE_DATA_STARTS[i];
			ndx1 = data.indexOf(k);
			
			if (ndx1 == -1) {
				continue;
			}
			
			k_len = k.length();
			ndx2 = data.indexOf(NL, ndx1 + k_len);

			if (ndx2 == -1) {
				continue;
			}
			
			v = data.substring(ndx1 + k_len, ndx2); // value
			
			// Loading through the setters also fills the non-persistent copies. Because a value
			// ends at the first newline, a stored value cannot itself contain '\n'.
			if (STORAGE_DATA_NUMBER_START.equals(k)) {
				setNumber(v);
			} else if (STORAGE_DATA_USERNAME_START.equals(k)) {
				setUsername(v);
			} else if (STORAGE_DATA_PASSWORD_START.equals(k)) {
				setPassword(v);
			} else if (STORAGE_DATA_SAVE_NUMBER_START.equals(k)) {
				// Only the exact string "1" turns a flag on; "0", "true" or an empty value turn it
				// off.
				setSaveNumber(strToBoolean(v));
			} else if (STORAGE_DATA_SAVE_USERNAME_START.equals(k)) {
				setSaveUsername(strToBoolean(v));
			} else if (STORAGE_DATA_SAVE_PASSWORD_START.equals(k)) {
				setSavePassword(strToBoolean(v));
			}
		}
	}
	
	/**
	 * Builds "\nid=<storageId>\n". toStorageData puts this at the front of its block, and
	 * CreditCardManager searches for it to find a card's block.
	 */
	static String getStorageDataHeader(String storageId) {
		return(new StringBuilder(STORAGE_DATA_HEADER_START).append(storageId).append(NL).toString()); // package visibility is intended
	}
	
	private static String safe(String in) {
		return(in == null ? EMPTY : in);
	}
	
	private static int booleanToInt(boolean attr) {
		return(attr ? 1 : 0);
	}
	
	private static boolean strToBoolean(String attr) {
		return(ONE.equals(attr));
	}
	
	private static String booleanToStr(boolean attr) {
		return(attr ? TRUE : FALSE);
	}
	
	private static String getForToString(String attr, boolean secret) {
	
		// A null value stays null and an empty value becomes two quote characters. A secret value
		// becomes "*filtered*" in quotes, and any other value is quoted as is; for example, type X
		// prints as "X" with its quotes.
		return(attr == null ? null : (attr.length() == 0 ? EMPTY_ATTR : new StringBuilder().append('"').append(secret ? FILTERED : attr).append('"').toString()));
	}
}
