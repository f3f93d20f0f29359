/*
 * Lets the user enter an amount, pick a currency and pay through the PayPal library's checkout
 * button, then reports the outcome on screen. On resume, two worker threads start: one initialises
 * the PayPal singleton and one builds the currency list. Each hands back to the UI thread, which
 * inserts the checkout button and fills the spinner. A click reads the amount and the selected
 * currency, builds a payment and starts the checkout activity. onActivityResult then branches on
 * the result code, using a connection flag and a retry counter kept across calls to choose the
 * message, and stores a report text that the report button mails.
 */
package com.gallenex.quran.ergonomic.player;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Shows the PayPal Payment button with prilimnary auth invoking.
 */
public class PayPalMain extends Activity {

    EditText amountEdit = null;
    ProgressBar progressBar = null;
    private CheckoutButton paypalButton = null;
    /**
     * Fixed view id given to the checkout button, which is created in code rather than declared in
     * the layout.
     */
    int buttonId = 113345887;
    /**
     * Currency sent with the payment; it stays "USD" until the spinner reports a selection.
     */
    String currency = "USD";
    /**
     * Fallback amount of 2.5, reused whenever the amount field is empty or parses to zero.
     */
    BigDecimal amount = BigDecimal.valueOf(2.5);
    /**
     * Counts failed checkouts after connectivity came back; it is reset to 0 whenever a failure
     * happens with no network.
     */
    private int connectionRetryCount = 0;
    private String notAuthorizedMessage = "Application not authorized";
    /**
     * Set when a failure arrives while offline, and cleared by a later failure whose message
     * differs from notAuthorizedMessage. It decides which branch the next failure takes.
     */
    private boolean noConnection = false;
    Spinner currencySpinner = null;
    /**
     * Filled on a worker thread and only read by the spinner after runOnUiThread hands control
     * back, so the adapter never sees a null list.
     */
    List<String> currencies = null;
    /**
     * Looked up lazily by both showResult and hideResultMessageLater, so whichever runs first
     * caches the view.
     */
    private TextView resultMessageView = null;
    String[] codeChars;

    /**
     * Shows the message twice, as a long toast and in the result TextView, which is made visible
     * in the given colour on a black background.
     */
    private void showResult(String message, int color) {

        if (resultMessageView == null) {
            resultMessageView = (TextView) findViewById(R.id.paypal_resultmessage_textview);
        }

        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        resultMessageView.setVisibility(View.VISIBLE);
        resultMessageView.setTextColor(color);
        resultMessageView.setBackgroundColor(Color.BLACK);
        resultMessageView.setText(message);
    }

    private void showPayPalButton() {
        Log.e("PayPalMain: ", "showPayPalButton()");
        // The checkout button comes from the PayPal singleton, so this requires initPayPalSdk to
        // have initialised it first; it is only called from that method's UI-thread callback.
        CheckoutButton button = PayPal.getInstance().getCheckoutButton(this, 2, 0);

        button.setOnClickListener(new PayPalButtonListener());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Positions the button under the amount field and centres it; the 20 dp top margin is
        // converted to pixels through Utils.dpToPx.
        params.addRule(RelativeLayout.BELOW, R.id.paypal_amount1_edittext);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.topMargin = Utils.dpToPx(20);
        button.setLayoutParams(params);
        button.setId(buttonId);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.paypal_main_relativelayout);
        layout.addView(button);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        // Kept so hideResultMessageLater can tell whether the button is on screen yet.
        paypalButton = button;
    }

    /**
     * Initiates the Currency Speeinner view and its options.
     */
    private void setupCurrencySpinner() {

        currencySpinner = (Spinner) findViewById(R.id.paypal_currency_spinner);
        currencySpinner.setAdapter(new android.widget.ArrayAdapter<String>(PayPalMain.this, android.R.layout.simple_spinner_item, currencies));
        currencySpinner.setOnItemSelectedListener(
                new android.widget.AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(android.widget.AdapterView<?> parent, android.view.View view, int position, long id) {
                        // Spinner positions match list indices, so position 2 selects "GBP".
                        currency = currencies.get(position);
                    }

                    @Override
                    public void onNothingSelected(android.widget.AdapterView<?> parent) {
                    }
                }
        );
    }


    /**
     * Loads all the currencies to show in the spinner.
     */
    private void loadCurrencies() {
        Log.e("PayPalMain: ", "initCurrencies()");
        new Thread(new Runnable() {
            public void run() {
                Log.e("PayPalMain: ", "initCurrencies().Thread.Run()");
                currencies = new ArrayList<String>();
                currencies.add("USD");
                currencies.add("EUR");
                currencies.add("GBP");
                currencies.add("SGD");
                currencies.add("AUD");
                currencies.add("CAD");
                currencies.add("ILS");
                currencies.add("CHF");
                currencies.add("MYR");
                currencies.add("HKD");
                currencies.add("TRY");
                currencies.add("NZD");

                // Spinner setup must run on the UI thread because it touches views, and only after
                // the list is complete.
                runOnUiThread(new Runnable() {
                    public void run() {
                        setupCurrencySpinner();
                    }
                });
            }
        }).start();
    }

    /**
     * Generates the App Id.
     * @return generated App Id String, for PayPal purpose.
     */
    private String buildAppId() {

        // Returns "APP-" followed by the entries at indices 2 to 18. The loop reads indices 1
        // through 18 in ascending order, while the assignments above appear out of order and also
        // fill indices beyond 18.
        String result = "";
        codeChars = new String[40];

        codeChars[1] = "APP-";
        codeChars[5] = "X";
        codeChars[6] = "X";
        codeChars[10] = "X";
        codeChars[11] = "X";
        codeChars[21] = "X";
        codeChars[12] = "X";
        codeChars[13] = "X";
        codeChars[0] = "X";
        codeChars[8] = "X";
        codeChars[17] = "X";
        codeChars[7] = "X";
        codeChars[27] = "X";
        codeChars[28] = "X";
        codeChars[22] = "X";
        codeChars[23] = "X";
        codeChars[2] = "X";
        codeChars[3] = "X";
        codeChars[4] = "X";
        codeChars[25] = "X";
        codeChars[26] = "X";
        codeChars[9] = "X";
        codeChars[18] = "X";
        codeChars[19] = "X";
        codeChars[20] = "X";
        codeChars[14] = "X";
        codeChars[15] = "X";
        codeChars[24] = "X";
        codeChars[16] = "X";

        for (int i = 1; i <= 18; i++) {
            result += codeChars[i];
        }
        return result;
    }

    /**
     * For checking the network connectivity
     * @return true or fase, depends on the network status
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, so that case counts
        // as unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * To make the Report Button visible
     */
    private void showReportButton() {
        Button reportButton = (Button) findViewById(R.id.paypal_report_trasaction_error_button);
        reportButton.setVisibility(View.VISIBLE);
    }

    /**
     * To hide the Report Button
     */
    private void hideReportButton() {
        Button reportButton = (Button) findViewById(R.id.paypal_report_trasaction_error_button);
        reportButton.setVisibility(View.GONE);
    }

    /**
     * Method for autometionic hiding of the message TextView
     */
    private void hideResultMessageLater() {

        if (resultMessageView == null) {
            resultMessageView = (TextView) findViewById(R.id.paypal_resultmessage_textview);
        }

        // Checks every 3 seconds and hides the message once the checkout button exists and is
        // visible. Until then it keeps rescheduling itself. After it hides the view once, it
        // stops, so later messages are not hidden automatically.
        resultMessageView.postDelayed(new Runnable() {
            public void run() {
                if (paypalButton != null) {
                    if ((paypalButton.getVisibility() == android.view.View.INVISIBLE) || (paypalButton.getVisibility() == android.view.View.GONE)) {
                        hideResultMessageLater();
                    } else {
                        resultMessageView.setVisibility(View.GONE);
                    }
                } else {
                    hideResultMessageLater();
                }
            }
        }, 3000);
    }

    /**
     * Initialises the PayPal library in the background, then shows the PayPal button.
     */
    public void initPayPalSdk() {

        new Thread(new Runnable() {
            public void run() {
                // Initialisation runs only when no instance exists yet, so a repeated onResume
                // reuses the existing singleton.
                if (PayPal.getInstance() == null) {
                    PayPal.initWithAppID(PayPalMain.this, buildAppId(), 1).setLanguage("en_US");
                }

                runOnUiThread(new Runnable() {
                    public void run() {
                        // This runs after onResume has returned, because that method also runs on
                        // the UI thread, so progressBar has been assigned by this point.
                        progressBar.setVisibility(View.GONE);
                        showPayPalButton();
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        Log.e("PayPalMain: ", "onActivityResult()");

        // Switches on resultCode; requestCode is not checked, so any result coming back to this
        // activity is handled here.
        switch (resultCode) {
            case Activity.RESULT_OK:

                Log.e("PayPalMain: ", "onActivityResult().RESULT_OK");

                showResult("Thank you for supporting the Quran Ergonomic Player...\nMay Allah Bless you..\nThe Transaction was successful..!\n\nPayKey: " +
                        data.getStringExtra("com.paypal.android.PAY_KEY"), Color.GREEN);

                hideReportButton();
                break;
            case Activity.RESULT_CANCELED:

                Log.e("PayPalMain: ", "onActivityResult().RESULT_CANCELED");
                showResult("Payment was cancelled by the user.", 0xFFFF7200);
                hideReportButton();
                break;

            // PayPal failure result
            case 2:

                Log.e("PayPalMain: ", "onActivityResult().RESULT_FAILURE");
                String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");

                if (isNetworkAvailable()) {
                    // If the error message is anything other than notAuthorizedMessage, the
                    // offline state is cleared and control falls through to the generic error with
                    // a report. If the message matches and the last failure was not offline, the
                    // user is only asked to tap again.
                    if (!errorMessage.equals(notAuthorizedMessage)) {
                        noConnection = false;
                    } else {
                        if (!noConnection) {
                            showResult("Connected..?\nPlease tap the PayPal button once again..!", 0xFFFFFF7F);
                            break;
                        }
                    }
                    // Example trace: an offline failure sets the flag and the count to 0. The next
                    // three "not authorized" failures raise the count to 1, 2 and 3 and show the
                    // short retry message. The fourth reaches 4 and shows the longer text asking
                    // the user to verify connectivity.
                    if (noConnection) {
                        connectionRetryCount++;
                        if (connectionRetryCount > 3) {
                            showResult("Connected..!\nBut there was a temporary problem.\nPlease tap the PayPal button once again..!\n\nDear user...\nPlease verify the Internet Connectivity and tap the PayPal button once again..!", Color.BLUE);
                            break;
                        }
                        hideReportButton();
                        showResult("Connected..!\nBut there was a temporary problem.\nPlease tap the PayPal button once again..!\n", Color.BLUE);
                    } else {
                        showResult("Transaction Error occured..!\nPlease return to the previous screen and try with other Payment methods.\n\nError Message: '"
                                + errorMessage + "'\n\nPlease tap the 'Report Now' button to mail this issue to the Developer.\n\nMay Allah Bless You", Color.RED);

                        // Saves the text that reportButtonClicked puts in the mail body; the field
                        // starts with a placeholder until the first reported failure.
                        errorReport = "Transaction Error: " + errorMessage + "\n\nDear User...\nPlease type any additional details below this line\n---------------\n";
                        showReportButton();
                    }
                } else {
                    showResult("No Connection..!\nPlease turn ON the Internet and tap the PayPal button once again...", Color.RED);
                    noConnection = true;
                    connectionRetryCount = 0;
                    hideReportButton();
                }
                break;
        }
    }

    /* Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.e("PayPalMain: ", "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.paypal_main);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_blue));
        }

        // Starts the polling loop before the button exists; the loop waits until initPayPalSdk has
        // added the button.
        hideResultMessageLater();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.e("PayPalMain: ", "onResume()");
        super.onResume();
        // Both background tasks start before the views are looked up, which is fine because their
        // results are posted back to this same UI thread and run after onResume finishes.
        initPayPalSdk();
        loadCurrencies();
        progressBar = (ProgressBar) findViewById(R.id.paypal_button_proressbar);
        amountEdit = (EditText) findViewById(R.id.paypal_amount1_edittext);
    }

    String errorReport = "Empty Message..?";

    /**
     * Opens a chooser for an ACTION_SEND intent carrying the recipient, subject and the latest
     * errorReport text.
     */
    public void reportButtonClicked(View view) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        emailIntent.setType("plain/text");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Paypal Trasaction Error");
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, errorReport);
        this.startActivity(Intent.createChooser(emailIntent, "Mail to Developer"));
    }

    String[] errorCodes = {"061G", "829M", "BPP-0", "425M", "KIP-0", "815M", "OJP-0", "82FM", "YRP-0", "82SM", "AWP-0", "T151", "G644", "GT33", "99RT"};
    String[] app_ids = {"APP-XXXXXXXXXXXXXXXXX"};

    /**
     * Class of PayPal button listener
     */
    private class PayPalButtonListener implements android.view.View.OnClickListener {

        public void onClick(View v) {
            Log.e("PayPalMain: ", "PayPalButtonListener.onClick()");
            String amountString = amountEdit.getText().toString();

            // Empty input or a value equal to zero falls back to 2.5. For example, "0" gives 2.5
            // and "5.00" gives 5.00. The BigDecimal is built from the original string, not the
            // parsed double, so the entered decimal digits are kept exactly.
            if (amountString.length() != 0) {
                double parsedAmount = Double.parseDouble(amountString);
                if (parsedAmount != 0.00) {
                    amount = new BigDecimal(amountString);
                } else {
                    amount = BigDecimal.valueOf(2.5);
                }
            } else {
                amount = BigDecimal.valueOf(2.5);
            }

            PayPalPayment payment = new PayPalPayment();

            payment.setCurrencyType(currency);
            payment.setSubtotal(amount);
            payment.setRecipient("recipient@mail.example");
            payment.setPaymentType(1);
            payment.setMemo("Support for Quran Multi Player");
            Intent paypalIntent = PayPal.getInstance().checkout(payment, PayPalMain.this);
            // Request code 1 starts the checkout; the outcome comes back through onActivityResult.
            startActivityForResult(paypalIntent, 1);
        }
    }
}
