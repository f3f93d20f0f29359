/*
 * Stand-in for the PayPal Mobile Payments library (com.paypal.android.MEP),
 * which cannot be had here. Written from its callers in this project only:
 * it keeps the set-up instance, hands out a plain "Pay with PayPal" button and
 * an Intent for the stand-in CheckoutActivity, which answers unpaid.
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	private static volatile PayPal instance = null;

	private final Context context;
	private final String appId;
	private final int environment;
	private String language = null;

	private PayPal(Context context, String appId, int environment) {
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		this.appId = appId;
		this.environment = environment;
	}

	/** Sets up the library and returns the instance that {@link #getInstance()} returns from now on. */
	public static synchronized PayPal initWithAppID(Context context, String appId, int environment) {
		instance = new PayPal(context, appId, environment);
		return instance;
	}

	/** The instance set up by {@link #initWithAppID(Context, String, int)}, or null before. */
	public static PayPal getInstance() {
		return instance;
	}

	/** Sets the language, e.g. "en_US". */
	public void setLanguage(String language) {
		this.language = language;
	}

	/** A PayPal payment button. */
	public CheckoutButton getCheckoutButton(Context context, int buttonType, int textType) {
		// buttonType and textType are ignored in this stub, unlike PayPal's library, which uses
		// them to pick the button's size and label.
		return new CheckoutButton(context);
	}

	/** An Intent that starts the (stand-in) checkout for the payment. */
	public Intent checkout(PayPalPayment payment, Context context) {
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
