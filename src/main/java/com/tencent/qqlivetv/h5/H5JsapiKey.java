/*
 * Holds the name of the page function that the app calls with the tvskey JSON, and hands it out
 * through a getter.
 */
package com.tencent.qqlivetv.h5;

/**
 * Names of the page functions that the app calls.
 */
public class H5JsapiKey {
	private static final String TVSKEY_VALUE = "getTvskeyValue";

	/** The page function that takes the tvskey JSON. */
	public static String getTvskeyValue() {
		return TVSKEY_VALUE;
	}
}
