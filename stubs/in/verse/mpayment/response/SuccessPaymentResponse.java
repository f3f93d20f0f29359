/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 */
package in.verse.mpayment.response;

import in.verse.mpayment.model.PaymentItem;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class SuccessPaymentResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String requestId;
	private final PaymentItem paymentItem;
	private final String carrierCode;
	private final Long transactionId;
	private final Date transactionDate;
	private final BigDecimal amount;
	private final String code;

	public SuccessPaymentResponse(String requestId, PaymentItem paymentItem, String carrierCode,
			Long transactionId, Date transactionDate, BigDecimal amount, String code) {
		this.requestId = requestId;
		this.paymentItem = paymentItem;
		this.carrierCode = carrierCode;
		this.transactionId = transactionId;
		this.transactionDate = transactionDate;
		this.amount = amount;
		this.code = code;
	}

	@Override
	public String toString() {
		return "SuccessPaymentResponse[requestId=" + requestId + ", paymentItem=" + paymentItem
				+ ", carrierCode=" + carrierCode + ", transactionId=" + transactionId
				+ ", transactionDate=" + transactionDate + ", amount=" + amount + ", code=" + code + "]";
	}
}
