/*
 * Stand-in for the PayPal Mobile Payments library (com.paypal.android.MEP),
 * which cannot be had here. Written from its callers in this project only:
 * it keeps the set-up instance, hands out a plain "Pay with PayPal" button and
 * an Intent for the stand-in CheckoutActivity, which answers unpaid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class e {

	private static volatile e instance = null;

	private final Context context;
	private final String appId;
	private final int environment;
	private String language = null;

	private e(Context context, String appId, int environment) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.appId = appId;
		this.environment = environment;
	}

	/** Sets up the library and returns the instance that {@link #a()} returns from now on. */
	public static synchronized e a(Context context, String appId, int environment) {
		instance = new e(context, appId, environment);
		return instance;
	}

	/** The instance set up by {@link #a(Context, String, int)}, or null before. */
	public static e a() {
		return instance;
	}

	/** Sets the language, e.g. "en_US". */
	public void a(String language) {
		this.language = language;
	}

	/** A PayPal payment button. */
	public a_2 a(Context context, int buttonType, int textType) {
		return new a_2(context);
	}

	/** An Intent that starts the (stand-in) checkout for the payment. */
	public Intent a(i payment, Context context) {
		Intent intent = new Intent(context, CheckoutActivity.class);
		intent.putExtra(CheckoutActivity.EXTRA_APP_ID, appId);
		intent.putExtra(CheckoutActivity.EXTRA_ENVIRONMENT, environment);
		intent.putExtra(CheckoutActivity.EXTRA_LANGUAGE, language);
		intent.putExtra(CheckoutActivity.EXTRA_CURRENCY, payment.currency);
		intent.putExtra(CheckoutActivity.EXTRA_AMOUNT, payment.amount == null ? null : payment.amount.toPlainString());
		intent.putExtra(CheckoutActivity.EXTRA_RECIPIENT, payment.recipient);
		intent.putExtra(CheckoutActivity.EXTRA_PAYMENT_TYPE, payment.type);
		intent.putExtra(CheckoutActivity.EXTRA_MEMO, payment.memo);
		return intent;
	}
}
