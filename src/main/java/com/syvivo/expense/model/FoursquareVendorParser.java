/*
 * Appends up to ten vendor names scraped from the downloader's text to the caller's list, with a
 * header line placed before the first name added. The list is modified while holding
 * ExpenseApplication.GET_PROVISIONING_PROFILE_LOCK.
 */
package com.syvivo.expense.model;

import android.content.Context;

import com.syvivo.expense.ExpenseApplication;

import java.util.List;

public class FoursquareVendorParser {

	public static void fillArray(Context context, List<String> values) {
		try {
			String rawVendors = FoursquareVendorDownloader.getRawVendors(context);
			if (rawVendors != null && rawVendors.length() >= 1) {
				synchronized (ExpenseApplication.GET_PROVISIONING_PROFILE_LOCK) {
					boolean insertFoursquareLabel = true;
					// Each pass consumes one name entry, so at most ten names are read even when
					// more are present.
					for (int counter = 0; counter++ < 10;) {// limits the number of parsed passes
						int vendorIndex = rawVendors.indexOf("name\":");

						if (vendorIndex < 0) {
							return;
						}

						// Skips the six characters of name": plus the opening quote of the value.
						rawVendors = rawVendors.substring(vendorIndex + 7);// move start position

						// Takes the text up to the character before the next comma, which drops
						// the closing quote; for example, "Cafe X","id" gives Cafe X. With no
						// comma left, indexOf returns -1 and substring throws, and the outer catch
						// keeps the names added so far.
						String vendor = rawVendors.substring(0, rawVendors.indexOf(",") - 1).trim();

						// add foursquare label before the first vendor
						if (!values.contains(vendor) && !vendor.equalsIgnoreCase("None")
								&& !vendor.equalsIgnoreCase("Nearby")) {
							if (insertFoursquareLabel) {
								insertFoursquareLabel = false;
								values.add("foursquare locations:");
							}
							values.add(vendor);
						}
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}
	}
}
