/*
 * Turns a GPS position into a one-line address. decode checks the position and the stored login
 * and password, copies the position, asks the Android Geocoder for the nearest address through
 * getAddressStr, and returns the address lines joined by commas, together with the copy, in a
 * DecodedAddress. Each failure after the null check reaches the caller as an
 * AddressDecoderException whose type names the failing step. No state is kept between calls.
 */
package com.syvivo.expense.gps.addressdecoding;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.text.TextUtils;
import android.util.Log;

import com.syvivo.expense.Settings;
import com.syvivo.expense.gps.GPSCoordinates;
import com.syvivo.expense.util.ConnectivityHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressDecoder {

    private static final String TAG = "SpendTrack: AddressDecoder";

    private static final String DECODER_URL = "https://www.spendtrack.example/beta/mobile/getnearbyaddresses.php";

    /**
     * Blocks for the Geocoder lookup, so it belongs on a worker thread such as the background
     * detector's. A null position throws IllegalArgumentException; empty credentials, a failed
     * lookup and an empty result each throw AddressDecoderException with their own type.
     */
    public static DecodedAddress decode(GPSCoordinates coordinates, Settings settings, Context context) throws AddressDecoderException {

        log("decode: entered");

        if (coordinates == null) {
            log("decode: coordinates is null, so going to break the action with IllegalArgumentException..");
            throw new IllegalArgumentException("invalid coordinates parameter (null)");
        }

        // A null or "" value in either one stops the call before any lookup; settings itself must
        // not be null.
        if (TextUtils.isEmpty(settings.getLogin()) || TextUtils.isEmpty(settings.getPassword())) {
            log("decode: insufficient credentials detected, so going to break the action with AddressDecoderException..");
            throw AddressDecoderException.create(AddressDecoderException.TYPE_ABSENT_CREDENTIALS_ERR);
        }

        // clone to detach from any shared state
        coordinates = (GPSCoordinates)coordinates.clone();

        String remoteDecoderResponse;

        // An AddressDecoderException passes through unchanged. Any other exception, such as an
        // IOException from the Geocoder, is replaced by the remote-decoder type, so callers catch
        // one checked type only.
        try {
            remoteDecoderResponse = getAddressStr(coordinates, settings, context);
        } catch (AddressDecoderException ade) {
            log("decode: failed to communicate with remote address decoder: " + ade);
            throw ade;
        } catch (Exception e) {
            log("decode: failed to communicate with remote address decoder: " + e);
            throw AddressDecoderException.create(AddressDecoderException.TYPE_REMOTE_DECODER_ERR);
        }

        // getAddressStr returns "" when the Geocoder finds no address, so an unknown position ends
        // here with the empty-response type.
        if (TextUtils.isEmpty(remoteDecoderResponse)) {
            log("decode: remoteDecoderResponse is null or empty, so going to break the action with AddressDecoderException..");
            throw AddressDecoderException.create(AddressDecoderException.TYPE_EMPTY_REMOTE_DECODER_RESPONSE_ERR);
        }

        String parsedAddress;

		parsedAddress=remoteDecoderResponse;

        log("decode: parsedAddress = " + parsedAddress);

        if (TextUtils.isEmpty(parsedAddress)) {
            log("decode: parsedAddress is null or empty, so going to break the action with AddressDecoderException..");
            throw AddressDecoderException.create(AddressDecoderException.TYPE_EMPTY_PARSED_ADDRESS_ERR);
        }

        DecodedAddress result = new DecodedAddress(parsedAddress, coordinates);

        log("decode: going to return " + result);

        return result;

    }

    /**
     * Joins the items in order with glueString between neighbours: ["a", "b", "c"] with ", " gives
     * "a, b, c", one item gives just that item, and an empty list gives "". A null item is
     * appended as the text "null", and a null list throws NullPointerException.
     */
    public static String implodeArray(List<String> inputArray, String glueString) {
    String output = "";

    if (inputArray.size() > 0) {
      StringBuilder sb = new StringBuilder();

      int iFirstIter=1;
      for (String oneItem : inputArray) {

		// The flag is 1 only for the first item, so the glue goes between items and never before
		// the first or after the last.
		if(iFirstIter==0)
			sb.append(glueString);
		iFirstIter=0;
		
          sb.append(oneItem);
      }

      output = sb.toString();
    }

    return output;
  }
   
    /**
     * Asks for at most one result in the device's default locale and joins all its address lines
     * with ", ". No result or a null list gives "", which decode reports as an empty response.
     * Exceptions are logged and rethrown for decode to classify.
     */
    private static String getAddressStr(GPSCoordinates coordinates, Settings settings, Context context) throws Exception {
		log("getAddressStr: entered");
		
		try {
		
			String addressStr="";
			Geocoder geocoder=new Geocoder(context, Locale.getDefault());
			List<Address> addresses=geocoder.getFromLocation(coordinates.getLatitude(), coordinates.getLongitude(), 1);
			if (addresses!=null && !addresses.isEmpty()) {
				Address addr=addresses.get(0);
				
				List<String> addressElementArray = new ArrayList<String>();
				// getMaxAddressLineIndex() is the index of the last line, so it is included
				for (int i=0; i<=addr.getMaxAddressLineIndex(); i++) {
					addressElementArray.add(addr.getAddressLine(i));
				}
			
				addressStr=implodeArray(addressElementArray, ", ");

				log("Addr: " + addressStr);
			
				log("Was the address right?");

			}
			
			return addressStr;

		} catch (Exception e) {
			log("getAddressStr: got error: " + e);
			throw e;
		}
			
	}

    private static void log(String msg) {
        Log.d(TAG, msg);
    }

    private static void log(String msg, Throwable e) {
        Log.e(TAG, msg, e);
    }

    private static boolean isInternetAvailable(Context context) {
        return ConnectivityHelper.isAnyNetworkConnected(context);
    }

}
