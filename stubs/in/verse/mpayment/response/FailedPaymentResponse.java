/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 */
package in.verse.mpayment.response;

import in.verse.mpayment.model.PaymentItem;

import java.io.Serializable;

public class FailedPaymentResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String requestId;
	private final PaymentItem paymentItem;
	private final String carrierCode;
	private final String failure;
	private final String errorCode;
	private final String errorMessage;

	public FailedPaymentResponse(String requestId, PaymentItem paymentItem, String carrierCode,
			String failure, String errorCode, String errorMessage) {
		this.requestId = requestId;
		this.paymentItem = paymentItem;
		this.carrierCode = carrierCode;
		this.failure = failure;
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@Override
	public String toString() {
		return "FailedPaymentResponse[requestId=" + requestId + ", paymentItem=" + paymentItem
				+ ", carrierCode=" + carrierCode + ", failure=" + failure
				+ ", errorCode=" + errorCode + ", errorMessage=" + errorMessage + "]";
	}
}
