/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 * Passes the page's load progress to the progress dialog.
 */
package in.verse.mpayment;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class PaymentWebChromeClient extends WebChromeClient {

	private final PaymentActivity activity;

	PaymentWebChromeClient(PaymentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(WebView view, int progress) {
		super.onProgressChanged(view, progress);
		activity.updateProgress(progress);
	}
}
