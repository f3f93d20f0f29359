/*
 * Runs a payment flow inside a WebView and hands the outcome back to the launching activity as a
 * result code plus a response extra. onCreate reads the PAYMENT_REQUEST and ENC_PAYMENT_STRING
 * extras, checks the INTERNET permission and connectivity, builds the gateway URL from values read
 * once from assets, and loads it with a JavaScript bridge registered as "PaymentHandler". The page
 * then calls the bridge's success, failure or cancel methods. Each one builds a response, tells an
 * optional PaymentListener from the IPAYY_HANDLER extra, sets result 2000, 5000 or 1000 and
 * finishes. Local problems go through failPayment and cancelPayment, which use the same codes,
 * while the destroyed, finishing and paymentNotified flags are shared between bridge calls and
 * lifecycle callbacks.
 */
package in.verse.mpayment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import in.verse.mpayment.util.PaymentUtils;
import in.verse.mpayment.type.PaymentMode;
import in.verse.mpayment.listener.PaymentListener;
import in.verse.mpayment.model.PaymentItem;
import in.verse.mpayment.model.PaymentRequest;
import in.verse.mpayment.response.FailedPaymentResponse;
import in.verse.mpayment.response.SuccessPaymentResponse;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/*
 * Activity that runs the payment flow of the payment gateway in a WebView
 * and returns the result to the caller.
 */
@SuppressLint("SetJavaScriptEnabled")
public final class PaymentActivity extends Activity {
    /**
     * Relative path appended after the base URL and the API context to form the address the
     * WebView loads.
     */
    protected final String dopaymentPath = "c/android/dopayment";
    /**
     * Static, so values read from url.properties persist for the process; onCreate reads the asset
     * again only while baseUrl is empty.
     */
    private static String baseUrl = null;
    private static String apiContext = null;
    private static String sdkVersion = null;

    private WebView webView = null;
    /**
     * Set once in onCreate and used for the WebView, the error views and the toasts.
     */
    Context context = null;
    /**
     * Set by the page through notifyPaymentComplete; onPause reads it, together with finishing, to
     * decide whether to signal the page.
     */
    private boolean paymentNotified = false;
    /**
     * Set just before finish() so that the onPause which follows does not call back into the page.
     */
    private boolean finishing = false;
    /**
     * Set in onDestroy; showProgress, showExitToast and displayBackDisabledToast do nothing once
     * it is true.
     */
    boolean destroyed = false;
    ProgressDialog progressDialog;
    /**
     * Non-null while a back-disabled toast is within its 2000 ms window, which suppresses repeat
     * toasts.
     */
    Toast backDisabledToast = null;
    Toast backToast = null;

    /**
     * When true, the back key and the home button call the page's notifyFinish instead of closing
     * the activity directly.
     */
    boolean webHandlesBack = false;

    /**
     * Methods annotated with JavascriptInterface are callable from page scripts through the
     * "PaymentHandler" object.
     */
    public class PaymentJsBridge {
        @JavascriptInterface
        public void cancel(String message) {
            // The message argument is not read. The listener is told of the cancel and the result
            // carries only the PaymentItem.
            Intent data = new Intent();
            try {
               PaymentListener paymentListener = null;
               if(getIntent().hasExtra("IPAYY_HANDLER")) {
                  paymentListener = (PaymentListener) getIntent().getExtras().
                        getSerializable("IPAYY_HANDLER");
               }

               // If the request extra is missing, the resulting exception is swallowed by the
               // empty catch, and result 1000 is still returned without a PaymentItem extra.
               PaymentItem pi = ((PaymentRequest)getIntent().getExtras().
                     getSerializable("PAYMENT_REQUEST")).getPaymentItem();
               if(paymentListener != null)  {
                  paymentListener.onPaymentCancelled(pi, PaymentMode.NEW_PAYMENT);
               }

               data.putExtra("PaymentItem", pi);
            }  catch(Exception e)   {
            }

            // 1000 is the cancel code, the same one cancelPayment returns.
            setResult(1000, data);
            finishActivity();
        }

        @JavascriptInterface
        public void notifyPaymentComplete() {
            // Only records completion; the flag matters later, in onPause.
            paymentNotified = true;
        }

        @JavascriptInterface
        public void failure() {
            // Reason 4 matches no case in failPayment, so the caller gets the default "unknown
            // reason" message.
            PaymentActivity.this.failPayment(4);
        }

        @JavascriptInterface
        public void failure(String message) {
           // The message is a query string; the keys r, cc, tf, ec and em are passed to
           // FailedPaymentResponse in that order, and any missing key becomes null.
           Map qps = PaymentUtils.parseQueryString(message);
            Intent data = new Intent();
            try {
                // Return the payment response back to the developer
                PaymentRequest pr = (PaymentRequest) getIntent().getExtras().get("PAYMENT_REQUEST");
                // The request id comes from the page, unlike failPayment, which takes it from the
                // PaymentRequest.
                String requestId = (String) qps.get("r");

                PaymentItem pi = pr.getPaymentItem();
                String ccode = (String) qps.get("cc");
                String tfailure = (String) qps.get("tf");
                String ecode = (String) qps.get("ec");
                String emsg = (String) qps.get("em");
                FailedPaymentResponse fpr = new FailedPaymentResponse(requestId, pi, ccode, tfailure,
                                                                      ecode, emsg);

                PaymentListener paymentListener = null;
                if(getIntent().hasExtra("IPAYY_HANDLER")) {
                   paymentListener = (PaymentListener) getIntent().getExtras().
                         getSerializable("IPAYY_HANDLER");
                }

                if(paymentListener != null) {
                   paymentListener.onPaymentFailed(fpr, PaymentMode.NEW_PAYMENT);
                }

                data.putExtra("FailedPaymentResponse", fpr);
            }
            catch (Exception e) {
            }
            // Failure code 5000 is set even when building the response threw, in which case the
            // returned Intent has no FailedPaymentResponse extra.
            setResult(5000, data);
            finishActivity();
        }

        @JavascriptInterface
        public void success(String message) {
           // Reads the keys r, cc, tx, td, c and ac from the page's query string.
           Map qps = PaymentUtils.parseQueryString(message);
            Intent data = new Intent();
            try {
                PaymentRequest pr = (PaymentRequest) getIntent().getExtras().get("PAYMENT_REQUEST");

                String requestId = (String) qps.get("r");
                PaymentItem pi = pr.getPaymentItem();
                String ccode = (String) qps.get("cc");
                String txIdString = (String) qps.get("tx");
                Long txId = null;
                // An empty or non-numeric tx value leaves txId null instead of aborting the whole
                // response.
                if (txIdString != null && txIdString.length() > 0) {
                    try {
                        txId = Long.valueOf(txIdString);
                    } catch (NumberFormatException e) {
                    }
                }
                String tdateString = (String) qps.get("td");

                Date txDate = null;
                try {
                    // td is parsed as milliseconds. Long.parseLong(null) also throws
                    // NumberFormatException, so a missing td simply leaves txDate null.
                    long tdateMS = Long.parseLong(tdateString);
                    txDate = new Date(tdateMS);
                } catch (NumberFormatException e) {
                }

                String code = (String) qps.get("c");
                String acString = (String) qps.get("ac");
                BigDecimal ac = null;
                // For example, ac=10.50 becomes a BigDecimal of 10.50 with scale 2 kept, while
                // "abc" leaves ac null.
                if (acString != null) {
                    try {
                        ac = new BigDecimal(acString);
                    } catch (NumberFormatException e) {
                    }
                }

                SuccessPaymentResponse spr = new SuccessPaymentResponse(requestId, pi, ccode, txId,
                                                                        txDate, ac, code);

                PaymentListener paymentListener = null;
                if(getIntent().hasExtra("IPAYY_HANDLER")) {
                   paymentListener = (PaymentListener) getIntent().getExtras().
                         getSerializable("IPAYY_HANDLER");
                }

                if(paymentListener != null) {
                   paymentListener.onPaymentSuccess(spr, PaymentMode.NEW_PAYMENT);
                }

                data.putExtra("SuccessPaymentResponse", spr);
            }
            catch (Exception e) {
            }
            // 2000 is the success code, set even if the response could not be built.
            setResult(2000, data);
            finishActivity();
        }

        @JavascriptInterface
        public void displayBackDisabledToast() {
            if (!destroyed) {
                // A non-null backDisabledToast blocks further toasts until BackToastResetRunnable
                // runs 2000 ms later.
                if (backDisabledToast == null) {
                    backDisabledToast = Toast.makeText(context, "Back button is currently disabled. Use Cancel button instead.",
                                                       Toast.LENGTH_SHORT);
                    backDisabledToast.show();
                    new Handler().postDelayed(new BackToastResetRunnable(this), 2000);
                }
            }
        }
    }

    private void showNetworkError(PaymentRequest pr) {
        // Replaces the whole content view with an error panel; the OK button's behaviour lives in
        // NetworkErrorClickListener, which receives this activity and the request.
        android.view.View.OnClickListener networkUnavailableListener = new NetworkErrorClickListener(this, pr);
        LinearLayout l = new LinearLayout(context);
        l.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        l.setGravity(Gravity.CENTER_HORIZONTAL);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setBackgroundColor(Color.parseColor("#f5f5f5"));
        TextView t = new TextView(context);
        t.setText("Network Error");
        t.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        t.setGravity(Gravity.CENTER);
        t.setTextColor(Color.parseColor("#6d6c6c"));
        t.setTextSize(13);
        t.setPadding(10, 10, 10, 10);
        t.setBackgroundColor(Color.rgb(221, 221, 221));
        l.addView(t);
        TextView text = new TextView(context);
        text.setText("Sorry!! Request failed due to network error. Kindly check your network connection settings and retry.");
        text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        text.setGravity(Gravity.CENTER);
        text.setTextSize(12);
        text.setPadding(10, 10, 10, 10);
        text.setTextColor(Color.parseColor("#6d6c6c"));
        l.addView(text);
        Button okBtn = new Button(context);
        okBtn.setText("OK");
        okBtn.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        okBtn.setGravity(Gravity.CENTER);
        okBtn.setTextSize(12);
        okBtn.setTextColor(Color.WHITE);
        okBtn.setPadding(10, 10, 10, 10);
        okBtn.setBackgroundColor(Color.parseColor("#60b54b"));
        okBtn.setOnClickListener(networkUnavailableListener);
        l.addView(okBtn);
        setContentView(l);
    }

    private void createProgressDialog() {
        // Creates the dialog once. It cannot be dismissed by back or by an outside tap, so the
        // user has to wait for hideProgress.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Please wait...");
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setCancelable(false);
        }
    }

    final void showProgress() {
        if (destroyed) {
            return;
        }
        if (progressDialog == null) {
            createProgressDialog();
        }
        // Each transition from hidden to shown schedules a ProgressTimeoutRunnable after 30000 ms.
        if (!progressDialog.isShowing()) {
            progressDialog.show();
            new Handler().postDelayed(new ProgressTimeoutRunnable(this), 30000L);
        }
    }

    final void updateProgress(int progress) {
        // Does nothing while the dialog is absent or hidden.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.setProgress(progress);
        }
    }

    final void showExitToast() {
        // The first back-related call shows the toast, and backToast stays non-null for the 1000
        // ms until ExitToastResetRunnable runs.
        if (!destroyed && backToast == null) {
            backToast = Toast.makeText(context, "Please press back again to exit.", Toast.LENGTH_SHORT);
            backToast.show();
            new Handler().postDelayed(new ExitToastResetRunnable(this), 1000);
        }
    }

    private void finishActivity() {
        // The flag must be set before finish() so that the onPause triggered by finishing already
        // sees it.
        finishing = true;
        finish();
    }

    final void hideProgress() {
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }
    }

    private void notifyWebFinish() {
        // Runs the page's notifyFinish function; webView is only non-null once onCreate has
        // reached WebView creation.
        webView.loadUrl("javascript:notifyFinish()");
    }

    @Override
    public final void onBackPressed() {
        // Without page handling, the default back behaviour finishes the activity, and the caller
        // gets whatever result was last set, RESULT_CANCELED if none.
        if (webHandlesBack) {
            notifyWebFinish();
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (context == null) {
           // Prefers the context held by AppContextProvider and falls back to the application
           // context.
           if(AppContextProvider.getInstance().getContext() != null) {
              context = AppContextProvider.getInstance().getContext();
           }   else   {
              context = getApplicationContext();
           }
        }
        // Without INTERNET, the activity fails with reason 2 before any URL is built or loaded.
        if (!PaymentUtils.hasPermission(context, Manifest.permission.INTERNET)) {
            failPayment(2);
            return;
        }

        if (PaymentUtils.isEmpty(PaymentActivity.baseUrl)) {
            InputStream is = null;
            Resources resources = getResources();
            AssetManager am = resources.getAssets();

            // Read from the /assets directory
            try {
                is = am.open("url.properties");
                Properties properties = new Properties();
                properties.load(is);
                // A key absent from the file makes getProperty return null for that field.
                baseUrl = properties.getProperty("ipayy.baseurl");
                apiContext = properties.getProperty("ipayy.context");
                sdkVersion = properties.getProperty("sdk.version");
            }
            catch (IOException e) {
                // Used whenever the asset cannot be opened or read.
                baseUrl = "https://api.payment-gateway.example";
                sdkVersion = "1.1";
                apiContext = "v001";
            }
            finally {
                // Closing happens in finally so the stream is released on both the success and the
                // IOException paths.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        // The spinner is shown before the request and network checks run.
        showProgress();
        PaymentRequest pr = (PaymentRequest) getIntent().getExtras().getSerializable("PAYMENT_REQUEST");
        String encPaymentString = (String) getIntent().getExtras().getSerializable("ENC_PAYMENT_STRING");
        // Both the request object and a non-empty encoded string are required; otherwise the
        // activity fails with reason 1.
        if (pr != null && PaymentUtils.isNotEmpty(encPaymentString)) {
            boolean networkAvailable = true;
            // Without ACCESS_NETWORK_STATE the check is skipped and the network is assumed
            // available.
            if (PaymentUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo aNet = cm.getActiveNetworkInfo();
                networkAvailable = aNet != null && aNet.isConnected();
            }
            if (!networkAvailable) {
                Toast.makeText(context, "No internet connection found!", Toast.LENGTH_LONG).show();
                showNetworkError(pr);
                return;
            }
            // With the fallback values this yields baseUrl + "/v001/c/android/dopayment", to which
            // the next step adds "?gh=<encoded string>&v=1.1".
            final String urlToLoad = new StringBuilder().append(PaymentActivity.baseUrl)
                  .append("/").append(PaymentActivity.apiContext).append("/").append(dopaymentPath).toString();
            String urlToLoadComplete = urlToLoad;
            if (PaymentUtils.isNotEmpty(encPaymentString)) {
                urlToLoadComplete = new StringBuilder().append(urlToLoad).append("?").append("gh").append("=").append(encPaymentString).append("&").append("v").append("=").append(sdkVersion).toString();
            }
            // Clears session cookies so each payment starts without a session left over from an
            // earlier one.
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            webView = new WebView(context);
            Map<String, String> customHeaders = new HashMap<String, String>();
            customHeaders.put("Content-Type", "text/plain");
            customHeaders.put("Accept", "text/html");
            // Registered before loadUrl so page scripts can find PaymentHandler when the page
            // runs.
            webView.addJavascriptInterface(new PaymentJsBridge(), "PaymentHandler");
            webView.setWebViewClient(new PaymentWebViewClient(this, pr));
            WebSettings webSettings = webView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            // No caching and no saved form data for the payment pages.
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setSaveFormData(false);
            webSettings.setSupportZoom(true);
            webView.setWebChromeClient(new PaymentWebChromeClient(this));
            webView.loadUrl(urlToLoadComplete, customHeaders);
            // requestFeature must be called before setContentView, or Android throws, so the
            // action bar is requested first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
            }
            setContentView(webView);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                ActionBar ab = getActionBar();
                if (ab != null) {
                    // Shows the up arrow; pressing it arrives as android.R.id.home in
                    // onOptionsItemSelected.
                    ab.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
        else {
            // Reason 1 produces the "request object is null" message.
            failPayment(1);
        }
    }

    @Override
    protected final Dialog onCreateDialog(int id) {
        // Every dialog id returns the single shared progress dialog.
        createProgressDialog();
        return progressDialog;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown.
        return false;
    }

    @Override
    protected final void onDestroy() {
        // Marks the activity as destroyed so no further progress dialogs or toasts are shown
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Home either lets the page finish the flow or cancels directly with result 1000.
                if (webHandlesBack) {
                    notifyWebFinish();
                }
                else {
                    cancelPayment();
                }
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected final void onPause() {
        // The dialog is hidden whenever the activity leaves the foreground. If the page reported
        // completion and the activity is not closing itself, the page is asked to finish.
        hideProgress();
        if (paymentNotified && !finishing) {
            notifyWebFinish();
        }
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*
     * Returns a failed payment response whose message depends on the reason code
     */
    public final void failPayment(int reason) {
        Intent data = new Intent();
        // The request may be absent, for example on the reason 1 path, in which case requestId and
        // pi stay null in the response.
        PaymentRequest pr = (PaymentRequest) getIntent().getExtras().get("PAYMENT_REQUEST");
        String requestId = null;
        PaymentItem pi = null;
        String message = "The payment failed due to an unknown reason";
        if (pr != null) {
            pi = pr.getPaymentItem();
            requestId = pr.getRequestId();
        }
        // Reasons 1 to 3 get specific messages; any other value, such as 4 from the bridge, keeps
        // the default message.
        switch (reason) {
            case 1:
                message = "The request object is null. Cannot proceed with payment";
                break;
            case 2:
                message = "Permission INTERNET has not been granted";
                break;
            case 3:
                message = "Permission RECEIVE_SMS has not been granted";
                break;
            default:
                break;
        }
        // Every reason uses error code UXE0001, with the cc and tf fields left null.
        FailedPaymentResponse fpr = new FailedPaymentResponse(requestId, pi, null, null, "UXE0001", message);
        data.putExtra("FailedPaymentResponse", fpr);
        setResult(5000, data);
        finishActivity();
    }

    /**
     * Returns the same 1000 result as the bridge's cancel, but does not notify any
     * PaymentListener.
     */
    public final void cancelPayment() {
        Intent data = new Intent();
        PaymentRequest pr = (PaymentRequest) getIntent().getExtras().get("PAYMENT_REQUEST");
        PaymentItem pi = null;
        if (pr != null) {
            pi = pr.getPaymentItem();
        }
        data.putExtra("PaymentItem", pi);
        setResult(1000, data);
        finishActivity();
    }
}
