/*
 * Stand-in for the PayPal Mobile Payments library's payment object
 * (com.paypal.android.MEP), which cannot be had here. Written from its
 * callers in this project only: it keeps what the caller sets.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class i {

	String currency = null;
	BigDecimal amount = null;
	String recipient = null;
	int type = 0;
	String memo = null;

	/** Currency code, e.g. "USD". */
	public void a(String currency) {
		this.currency = currency;
	}

	public void a(BigDecimal amount) {
		this.amount = amount;
	}

	/** Recipient e-mail address. */
	public void b(String recipient) {
		this.recipient = recipient;
	}

	/** Payment type. */
	public void a(int type) {
		this.type = type;
	}

	public void c(String memo) {
		this.memo = memo;
	}
}
