/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 * OK on the network-error screen cancels the payment.
 */
package in.verse.mpayment;

import android.view.View;

import in.verse.mpayment.model.PaymentRequest;

final class NetworkErrorClickListener implements View.OnClickListener {

	private final PaymentActivity activity;

	NetworkErrorClickListener(PaymentActivity activity, PaymentRequest request) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.cancelPayment();
	}
}
