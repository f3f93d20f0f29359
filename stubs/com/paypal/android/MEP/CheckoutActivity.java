/*
 * Stand-in for the PayPal Mobile Payments library's checkout screen
 * (com.paypal.android.MEP), which cannot be had here. Written from its
 * callers in this project only: no payment can be made, so it answers
 * unpaid (RESULT_CANCELED) at once.
 */
package com.paypal.android.MEP;

import android.app.Activity;
import android.os.Bundle;

public class CheckoutActivity extends Activity {

	public static final String EXTRA_APP_ID = "com.paypal.android.APP_ID";
	public static final String EXTRA_ENVIRONMENT = "com.paypal.android.ENVIRONMENT";
	public static final String EXTRA_LANGUAGE = "com.paypal.android.LANGUAGE";
	public static final String EXTRA_CURRENCY = "com.paypal.android.CURRENCY";
	public static final String EXTRA_AMOUNT = "com.paypal.android.AMOUNT";
	public static final String EXTRA_RECIPIENT = "com.paypal.android.RECIPIENT";
	public static final String EXTRA_PAYMENT_TYPE = "com.paypal.android.PAYMENT_TYPE";
	public static final String EXTRA_MEMO = "com.paypal.android.MEMO";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setResult(RESULT_CANCELED);
		finish();
	}
}
