/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 * Forgets the "back is disabled" toast so that it can show again. The bridge
 * is a non-static inner class of PaymentActivity, so its enclosing activity is
 * reached through the bridge's own field of type PaymentActivity.
 */
package in.verse.mpayment;

import java.lang.reflect.Field;

final class BackToastResetRunnable implements Runnable {

	private final PaymentActivity.PaymentJsBridge bridge;

	BackToastResetRunnable(PaymentActivity.PaymentJsBridge bridge) {
		this.bridge = bridge;
	}

	@Override
	public void run() {
		PaymentActivity activity = enclosingActivity();
		if (activity != null) {
			activity.backDisabledToast = null;
		}
	}

	private PaymentActivity enclosingActivity() {
		for (Field field : bridge.getClass().getDeclaredFields()) {
			if (field.getType() == PaymentActivity.class) {
				try {
					field.setAccessible(true);
					return (PaymentActivity) field.get(bridge);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}
}
