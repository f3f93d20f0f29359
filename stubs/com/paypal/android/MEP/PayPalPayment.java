/*
 * Stand-in for the PayPal Mobile Payments library's payment object
 * (com.paypal.android.MEP), which cannot be had here. Written from its
 * callers in this project only: it keeps what the caller sets.
 */
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {

	String currency = null;
	BigDecimal amount = null;
	String recipient = null;
	int type = 0;
	String memo = null;

	/** Currency code, e.g. "USD". */
	public void setCurrencyType(String currency) {
		this.currency = currency;
	}

	public void setSubtotal(BigDecimal amount) {
		this.amount = amount;
	}

	/** Recipient e-mail address. */
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/** Payment type. */
	public void setPaymentType(int type) {
		this.type = type;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}
}
