/*
 * Stand-in for the iPayy SDK (in.verse.mpayment), which cannot be had here.
 * Written from its callers in this project only.
 * Shows the progress dialog while a page loads.
 */
package in.verse.mpayment;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import in.verse.mpayment.model.PaymentRequest;

final class PaymentWebViewClient extends WebViewClient {

	private final PaymentActivity activity;

	PaymentWebViewClient(PaymentActivity activity, PaymentRequest request) {
		this.activity = activity;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		activity.showProgress();
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		activity.hideProgress();
	}
}
