/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 * Hides the progress dialog once its time is up.
 */
package in.verse.mpayment;

final class ProgressTimeoutRunnable implements Runnable {

	private final PaymentActivity activity;

	ProgressTimeoutRunnable(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.hideProgress();
	}
}
