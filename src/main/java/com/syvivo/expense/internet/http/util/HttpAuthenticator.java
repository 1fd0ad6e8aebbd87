package com.syvivo.expense.internet.http.util;

public class HttpAuthenticator{
	private static final String BASIC = "Basic ";
	public static final String AUTHORIZATION = "Authorization";
	private HttpAuthenticator(){
	}
	/** Return Authorization Header to be used on Basic authentication
	 * base64(username:password) encoded value with "Basic "
	 */
	public static String getBasicAuthenticationProperty(String username, String password)
		throws Exception{
		try{
			if (username == null || username.length() < 1){
				throw new Exception("Username could not be blank.");
			}
			
			if (password == null || password.length() < 1){
				throw new Exception("Password could not be blank.");
			}
			
			byte cvtTable[] =						//Conversion table
        	{ 	 65,  66,  67,  68,  69,  70,  71,  72,		//   A   B   C   D   E   F   G   H
        	     73,  74,  75,  76,  77,  78,  79,  80,		//   I   J   K   L   M   N   O   P
        	     81,  82,  83,  84,  85,  86,  87,  88,		//   Q   R   S   T   U   V   W   X
        	     89,  90,  97,  98,  99, 100, 101, 102,		//   Y   Z   a   b   c   d   e   f
        	    103, 104, 105, 106, 107, 108, 109, 110,		//   g   h   i   j   k   l   m   n
        	    111, 112, 113, 114, 115, 116, 117, 118,		//   o   p   q   r   s   t   u   v
        	    119, 120, 121, 122,  48,  49,  50,  51,		//   w   x   y   z   0   1   2   3
        	     52,  53,  54,  55,  56,  57,  43,  47		//   4   5   6   7   8   9   +   /
           	};
			
			byte[] thisData = (username + ":" + password).getBytes();
			
			byte[] resultBytes = new byte[((thisData.length + 2) / 3) * 4];

			int resultIndex = 0;
			int l = thisData.length;
			for(int i = 0; i < l; i += 3){
				int t;								// temp. variable
				
				//If there is a full block to be converted
				if ((l - i) > 2){
					t = ((thisData[i] & 0xff) << 16) | ((thisData[i + 1] & 0xff) << 8) | (thisData[i + 2] & 0xff);
					resultBytes[resultIndex++] = cvtTable[(t & 16515072) >> 18];//  16515072 = binary 111111000000000000000000
					resultBytes[resultIndex++] = cvtTable[(t &   258048) >> 12];//    258048 = binary 000000111111000000000000
					resultBytes[resultIndex++] = cvtTable[(t &     4032) >>  6];//      4032 = binary 000000000000111111000000
					resultBytes[resultIndex++] = cvtTable[t & 63];					//        63 = binary 000000000000000000111111
				}
				//If there are 2 bytes left, the output is padded with one '='
				else if ((l - i) == 2){
					t = ((thisData[i] & 0xff) << 16) | ((thisData[i + 1] & 0xff) << 8);
					resultBytes[resultIndex++] = cvtTable[(t & 16515072) >> 18];//  16515072 = binary 111111000000000000000000
					resultBytes[resultIndex++] = cvtTable[(t &   258048) >> 12];//    258048 = binary 000000111111000000000000
					resultBytes[resultIndex++] = cvtTable[(t &     4032) >>  6];//      4032 = binary 000000000000111111000000
					resultBytes[resultIndex++] = (byte)'=';
				}
				//There must be only one byte, so that is all that is used
				else{
					t = ((thisData[i] & 0xff) << 16);
					resultBytes[resultIndex++] = cvtTable[(t & 16515072) >> 18];//  16515072 = binary 111111000000000000000000
					resultBytes[resultIndex++] = cvtTable[(t &   258048) >> 12];//    258048 = binary 000000111111000000000000
					resultBytes[resultIndex++] = (byte)'=';
					resultBytes[resultIndex++] = (byte)'=';
				}
			}
			String result = BASIC + new String(resultBytes);
			return result;
		}
		catch (Exception ex){
			throw ex;
		}
	}
}
