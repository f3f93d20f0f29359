/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 * Forgets the "press back again" toast so that it can show again.
 */
package in.verse.mpayment;

final class ExitToastResetRunnable implements Runnable {

	private final PaymentActivity activity;

	ExitToastResetRunnable(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.backToast = null;
	}
}
