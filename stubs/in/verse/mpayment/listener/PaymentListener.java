/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 */
package in.verse.mpayment.listener;

import in.verse.mpayment.model.PaymentItem;
import in.verse.mpayment.response.FailedPaymentResponse;
import in.verse.mpayment.response.SuccessPaymentResponse;
import in.verse.mpayment.type.PaymentMode;

import java.io.Serializable;

public interface PaymentListener extends Serializable {

	void onPaymentSuccess(SuccessPaymentResponse response, PaymentMode mode);

	void onPaymentFailed(FailedPaymentResponse response, PaymentMode mode);

	void onPaymentCancelled(PaymentItem item, PaymentMode mode);
}
