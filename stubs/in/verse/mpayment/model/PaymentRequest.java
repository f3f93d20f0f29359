/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 */
package in.verse.mpayment.model;

import java.io.Serializable;

public class PaymentRequest implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String requestId;
	private final PaymentItem paymentItem;

	public PaymentRequest(String requestId, PaymentItem paymentItem) {
		this.requestId = requestId;
		this.paymentItem = paymentItem;
	}

	public String getRequestId() {
		return requestId;
	}

	public PaymentItem getPaymentItem() {
		return paymentItem;
	}

	@Override
	public String toString() {
		return "PaymentRequest[requestId=" + requestId + ", paymentItem=" + paymentItem + "]";
	}
}
