/*
 * Robolectric tests drive the donation screens end to end: the Donate screen's four buttons, the
 * PayPal screen's currency, amount and result handling, and the iPayy payment screen's progress
 * dialog, web page, JavaScript bridge and failure paths. Every flow starts from tapOnDonate, which
 * builds a fresh Donate screen, clicks a labelled view and returns the intent it started, so each
 * later screen is built from the intent the app itself produced. Results travel back through
 * Robolectric's receiveResult or are read from the finished activity's result code and intent.
 * Manifest permissions are granted before each test, and one test denies INTERNET again.
 */
package com.gallenex.quran.ergonomic.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.paypal.android.MEP.CheckoutActivity;

import in.verse.mpayment.PaymentActivity;
import in.verse.mpayment.model.PaymentRequest;
import in.verse.mpayment.response.FailedPaymentResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SupportScreensTest {

	/**
	 * Extra key under which failWith hands its error text back to the PayPal screen as the
	 * checkout result.
	 */
	private static final String ERROR_EXTRA = "com.paypal.android.ERROR_MESSAGE";

	/** The manifest's install-time permissions, which Robolectric leaves ungranted. */
	@Before
	public void grantManifestPermissions() {
		// INTERNET is checked by the iPayy payment screen: with it denied, that screen fails at
		// once, as the last test shows by denying it again.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
				Manifest.permission.ACCESS_NETWORK_STATE);
	}

	// ---------------------------------------------------------------- helpers

	private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Polls up to 500 times, sleeping 10 ms and then running whatever background work posted
		// to the main looper, so the wait gives up after about 5 s plus the idle time.
		for (int n = 0; n < 500 && !condition.getAsBoolean(); n++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Re-checking here turns a condition still false after the last round into a failure
		// instead of a silent return.
		assertTrue("timed out waiting", condition.getAsBoolean());
	}

	private static View viewWithText(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		// Exactly one view may match, so a label found twice or not at all fails here rather than
		// clicking the wrong view.
		assertEquals("views labelled " + text, 1, found.size());
		return found.get(0);
	}

	/** Opens the Donate screen, taps the button labelled text and returns the Intent it started. */
	private static Intent tapOnDonate(String text) {
		// A fresh Donate screen is built and set up on every call, so each tap starts from an
		// empty queue of started activities.
		DonateMain donate = Robolectric.buildActivity(DonateMain.class).setup().get();
		viewWithText(donate, text).performClick();
		Intent next = shadowOf(donate).getNextStartedActivity();
		assertNotNull(text + " started nothing", next);
		return next;
	}

	private static PayPalMain openPayPal() throws InterruptedException {
		// The PayPal screen is built from the very intent the Donate screen produced, so it sees
		// the same extras a real tap would give.
		final PayPalMain activity = Robolectric.buildActivity(PayPalMain.class, tapOnDonate("PayPal")).setup().get();
		final Spinner spinner = (Spinner) activity.findViewById(R.id.paypal_currency_spinner);
		// The currency adapter and the pay button, whose id the activity keeps in buttonId, appear
		// only later, so setup alone is not enough before using them.
		waitUntil(() -> spinner.getAdapter() != null && activity.findViewById(activity.buttonId) != null);
		return activity;
	}

	/** Types the amount, taps the PayPal button and returns the checkout Intent it started. */
	private static Intent tapPayPalButton(PayPalMain activity, String amount) {
		((EditText) activity.findViewById(R.id.paypal_amount1_edittext)).setText(amount);
		activity.findViewById(activity.buttonId).performClick();
		// The button starts checkout for a result; this recorded intent is what receiveResult
		// needs later to route the answer back.
		Intent checkout = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(CheckoutActivity.class.getName(), checkout.getComponent().getClassName());
		return checkout;
	}

	/** Pays, lets PayPal answer with a failure carrying error, returns the message shown. */
	private static String failWith(PayPalMain activity, String error) {
		// An empty amount field is typed, which the EUR test shows is sent as 2.5.
		Intent checkout = tapPayPalButton(activity, "");
		// Result code 2 with the error extra is fed straight into the screen, without building the
		// checkout activity.
		shadowOf(activity).receiveResult(checkout, 2, new Intent().putExtra(ERROR_EXTRA, error));
		return resultMessage(activity);
	}

	private static String resultMessage(Activity activity) {
		TextView message = (TextView) activity.findViewById(R.id.paypal_resultmessage_textview);
		// The message view must be visible before its text counts; a hidden one fails the test.
		assertEquals(View.VISIBLE, message.getVisibility());
		return message.getText().toString();
	}

	private static int reportButtonVisibility(Activity activity) {
		return activity.findViewById(R.id.paypal_report_trasaction_error_button).getVisibility();
	}

	private static PaymentActivity startPayment(Intent intent) {
		return Robolectric.buildActivity(PaymentActivity.class, intent).setup().get();
	}

	private static PaymentActivity startLivePayment(Intent intent) {
		PaymentActivity activity = startPayment(intent);
		// Used for requests expected to proceed; the failure cases call startPayment directly
		// because those screens finish during setup.
		assertTrue("payment screen closed at once", !activity.isFinishing());
		return activity;
	}

	// ---------------------------------------------------------------- Donate

	@Test
	public void donateLeadsToEachWayOfGiving() {
		// Each tap builds its own Donate screen, so the four checks are independent; OK on the
		// wallet screen just finishes it.
		Intent wallet = tapOnDonate("Google Wallet");
		assertEquals(GoogleWalletMain.class.getName(), wallet.getComponent().getClassName());
		GoogleWalletMain walletScreen = Robolectric.buildActivity(GoogleWalletMain.class, wallet).setup().get();
		viewWithText(walletScreen, "OK").performClick();
		assertTrue(walletScreen.isFinishing());

		Intent bank = tapOnDonate("Bank Transfer");
		assertEquals(BankTransferMain.class.getName(), bank.getComponent().getClassName());
		BankTransferMain bankScreen = Robolectric.buildActivity(BankTransferMain.class, bank).setup().get();
		TextView hint = (TextView) bankScreen.findViewById(R.id.banktransfer_selectionhint_textview);
		assertEquals(View.VISIBLE, hint.getVisibility());
		assertTrue(hint.getText().toString().contains("Double-Tap"));

		assertEquals(PayPalMain.class.getName(), tapOnDonate("PayPal").getComponent().getClassName());

		// The iPayy intent must carry a PaymentRequest and a non-empty encoded payment string,
		// both of which the iPayy tests below rely on.
		Intent iPayy = tapOnDonate("iPayy");
		assertEquals(PaymentActivity.class.getName(), iPayy.getComponent().getClassName());
		assertTrue(iPayy.getSerializableExtra("PAYMENT_REQUEST") instanceof PaymentRequest);
		assertTrue(iPayy.getStringExtra("ENC_PAYMENT_STRING").length() > 0);
	}

	// ---------------------------------------------------------------- PayPal

	@Test
	public void payPalInEurosReachesTheCheckoutWhichAnswersCancelled() throws InterruptedException {
		PayPalMain activity = openPayPal();
		Spinner spinner = (Spinner) activity.findViewById(R.id.paypal_currency_spinner);
		SpinnerAdapter currencies = spinner.getAdapter();
		// Twelve currencies with USD first and EUR second; index 1 is selected below to check that
		// the chosen code reaches the checkout intent.
		assertEquals(12, currencies.getCount());
		assertEquals("USD", currencies.getItem(0));
		assertEquals("EUR", currencies.getItem(1));

		spinner.setSelection(1);
		// Idling lets the spinner's selection callback run before the button reads the selection.
		shadowOf(Looper.getMainLooper()).idle();
		Intent checkout = tapPayPalButton(activity, "7.5");
		assertEquals("EUR", checkout.getStringExtra(CheckoutActivity.EXTRA_CURRENCY));
		assertEquals("7.5", checkout.getStringExtra(CheckoutActivity.EXTRA_AMOUNT));

		// CheckoutActivity finishes during setup here with RESULT_CANCELED, and that code and its
		// result intent are handed back unchanged.
		CheckoutActivity paypal = Robolectric.buildActivity(CheckoutActivity.class, checkout).setup().get();
		assertTrue(paypal.isFinishing());
		int resultCode = shadowOf(paypal).getResultCode();
		assertEquals(Activity.RESULT_CANCELED, resultCode);
		shadowOf(activity).receiveResult(checkout, resultCode, shadowOf(paypal).getResultIntent());
		assertEquals("Payment was cancelled by the user.", resultMessage(activity));
		assertEquals("Payment was cancelled by the user.", ShadowToast.getTextOfLatestToast());
		// A cancellation hides the report button; only the online transaction error further down
		// shows it.
		assertEquals(View.GONE, reportButtonVisibility(activity));

		// With the field left empty, the amount sent is 2.5 rather than an empty string.
		assertEquals("2.5", tapPayPalButton(activity, "").getStringExtra(CheckoutActivity.EXTRA_AMOUNT));
	}

	@Test
	public void payPalFailureWhileOnlineOffersToReportIt() throws InterruptedException {
		PayPalMain activity = openPayPal();
		// 'Application not authorized' is answered with a connection message, while 'Internal
		// server error' below gets a transaction error that quotes it and shows the report button.
		assertTrue(failWith(activity, "Application not authorized").startsWith("Connected..?"));

		String shown = failWith(activity, "Internal server error");
		assertTrue(shown.startsWith("Transaction Error occured..!"));
		assertTrue(shown.contains("'Internal server error'"));
		assertEquals(View.VISIBLE, reportButtonVisibility(activity));

		// Reporting opens a chooser whose wrapped intent carries the error text, so the mail
		// starts with the error PayPal returned.
		activity.findViewById(R.id.paypal_report_trasaction_error_button).performClick();
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Transaction Error: Internal server error"));
	}

	@Test
	public void payPalFailureOfflineAsksForConnectionThenCountsRetries() throws InterruptedException {
		PayPalMain activity = openPayPal();
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the screen treat the device as offline, which gives the No
		// Connection message and keeps the report button hidden.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertTrue(failWith(activity, "Connection lost").startsWith("No Connection..!"));
		assertEquals(View.GONE, reportButtonVisibility(activity));

		// Back online on Wi-Fi, three failures in a row on this screen say the problem was
		// temporary, and the fourth adds the request to verify connectivity.
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		for (int retry = 1; retry <= 3; retry++) {
			String shown = failWith(activity, "Application not authorized");
			assertTrue(shown.startsWith("Connected..!\nBut there was a temporary problem."));
			assertTrue(!shown.contains("verify the Internet Connectivity"));
		}
		assertTrue(failWith(activity, "Application not authorized").contains("Please verify the Internet Connectivity"));
		assertEquals(View.GONE, reportButtonVisibility(activity));
	}

	// ---------------------------------------------------------------- iPayy

	@Test
	public void iPayyPaymentShowsProgressAndLoadsTheGatewayPage() {
		// Built from the Donate screen's own intent, so the request and encoded string are the
		// ones the app makes.
		PaymentActivity activity = startLivePayment(tapOnDonate("iPayy"));

		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof ProgressDialog);
		assertTrue(dialog.isShowing());
		// The progress dialog is the latest one shown and is still up while the gateway page
		// loads.
		assertEquals("Please wait...", shadowOf((ProgressDialog) dialog).getMessage().toString());

		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// The WebView is taken as the first child of the content frame; another view added before
		// it would break this cast.
		WebView webView = (WebView) content.getChildAt(0);
		String url = shadowOf(webView).getLastLoadedUrl();
		// Only the scheme and two fragments of the URL are checked, leaving the rest free to
		// change.
		assertTrue(url, url.startsWith("https://") && url.contains("dopayment"));
		assertTrue(url, url.contains("gh="));
	}

	@Test
	public void iPayyBridgeAnswersSuccessFailureAndCancel() {
		Intent request = tapOnDonate("iPayy");
		PaymentRequest paymentRequest = (PaymentRequest) request.getSerializableExtra("PAYMENT_REQUEST");

		PaymentActivity paid = startLivePayment(request);
		// PaymentJsBridge is an inner class, so each instance is bound to one activity; each
		// outcome below uses a new activity built from the same request intent.
		paid.new PaymentJsBridge().success("r=req-1&cc=IN&tx=42&td=1700000000000&c=OK&ac=10");
		// 2000 comes together with a SuccessPaymentResponse extra.
		assertEquals(2000, shadowOf(paid).getResultCode());
		assertTrue(shadowOf(paid).getResultIntent().hasExtra("SuccessPaymentResponse"));
		assertTrue(paid.isFinishing());

		// a success without its date, with malformed numbers, is still answered with what could be read
		PaymentActivity unreadable = startLivePayment(request);
		unreadable.new PaymentJsBridge().success("r=req-2&cc=IN&tx=4x2&c=OK&ac=ten");
		// Still the success code 2000, the same as for the fully readable answer above.
		assertEquals(2000, shadowOf(unreadable).getResultCode());
		Object readable = shadowOf(unreadable).getResultIntent().getSerializableExtra("SuccessPaymentResponse");
		assertTrue(String.valueOf(readable), String.valueOf(readable).contains("requestId=req-2"));

		PaymentActivity failed = startLivePayment(request);
		// The %20 in the message is decoded, so the response carries 'Insufficient balance'.
		failed.new PaymentJsBridge().failure("r=req-1&cc=IN&tf=1&ec=E42&em=Insufficient%20balance");
		assertEquals(5000, shadowOf(failed).getResultCode());
		FailedPaymentResponse response = (FailedPaymentResponse) shadowOf(failed).getResultIntent()
				.getSerializableExtra("FailedPaymentResponse");
		assertEquals("Insufficient balance", response.getErrorMessage());
		assertTrue(failed.isFinishing());

		PaymentActivity cancelled = startLivePayment(request);
		cancelled.new PaymentJsBridge().cancel("user cancelled");
		// Cancel returns 1000 and hands back the request's PaymentItem, checked by identity rather
		// than equality.
		assertEquals(1000, shadowOf(cancelled).getResultCode());
		assertSame(paymentRequest.getPaymentItem(), shadowOf(cancelled).getResultIntent().getSerializableExtra("PaymentItem"));
		assertTrue(cancelled.isFinishing());
	}

	// closing the payment screen runs the platform's own destroy, which tells the app's lifecycle callbacks
	@Test
	public void iPayyScreenIsDestroyedWhenClosed() {
		// Collects destroyed activities only; the other callbacks are left empty.
		final List<Activity> destroyed = new ArrayList<Activity>();
		RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) { destroyed.add(a); }
		});
		// The controller is kept so pause, stop and destroy can be driven after the bridge's
		// cancel has finished the screen.
		ActivityController<PaymentActivity> payment = Robolectric.buildActivity(PaymentActivity.class, tapOnDonate("iPayy")).setup();
		payment.get().new PaymentJsBridge().cancel("user cancelled");
		payment.pause().stop().destroy();
		// The list must hold exactly the payment screen: the Donate screen built by tapOnDonate is
		// never destroyed, so it does not appear.
		assertEquals(Arrays.asList(payment.get()), destroyed);
	}

	private static void assertFailedWith(String message, PaymentActivity activity) {
		// 5000 is the failure code, paired with a FailedPaymentResponse extra whose message is
		// compared.
		assertEquals(5000, shadowOf(activity).getResultCode());
		FailedPaymentResponse response = (FailedPaymentResponse) shadowOf(activity).getResultIntent()
				.getSerializableExtra("FailedPaymentResponse");
		assertEquals(message, response.getErrorMessage());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void iPayyPaymentFailsWithoutRequestOrPermissionAndOffersRetryOffline() {
		// No PAYMENT_REQUEST extra, so the screen fails during setup, which is why startPayment is
		// used instead of startLivePayment.
		Intent noRequest = new Intent(RuntimeEnvironment.getApplication(), PaymentActivity.class)
				.putExtra("ENC_PAYMENT_STRING", "gh");
		assertFailedWith("The request object is null. Cannot proceed with payment", startPayment(noRequest));

		Intent request = tapOnDonate("iPayy");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Offline, the screen stays open with a dialog; tapping OK returns 1000, the same code a
		// cancel returns.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PaymentActivity offline = startLivePayment(request);
		TestSupport.click(offline, "OK");
		assertEquals(1000, shadowOf(offline).getResultCode());

		// Denying INTERNET after the grant in setUp makes the same request fail at once with a
		// message naming the permission.
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.INTERNET);
		assertFailedWith("Permission INTERNET has not been granted", startPayment(request));
	}
}
