/*
 * Stand-in for the PayPal Mobile Payments library's payment button
 * (com.paypal.android.MEP), which cannot be had here. Written from its
 * callers in this project only: a plain Button labelled "Pay with PayPal".
 */
package com.paypal.android.MEP;

import android.content.Context;
import android.widget.Button;

public class CheckoutButton extends Button {

	public CheckoutButton(Context context) {
		super(context);
		setText("Pay with PayPal");
	}
}
