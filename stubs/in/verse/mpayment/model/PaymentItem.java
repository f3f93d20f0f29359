/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 */
package in.verse.mpayment.model;

import java.io.Serializable;
import java.math.BigDecimal;

public class PaymentItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String id;
	private final String name;
	private final BigDecimal price;

	public PaymentItem(String id, String name, BigDecimal price) {
		this.id = id;
		this.name = name;
		this.price = price;
	}

	@Override
	public String toString() {
		return "PaymentItem[id=" + id + ", name=" + name + ", price=" + price + "]";
	}
}
